/*
 * Checked exception with no message or cause; callers tell it apart only by its type.
 */
package exceptions;

public class LevelNotFoundException extends Exception {
    public LevelNotFoundException() {
    }
}
