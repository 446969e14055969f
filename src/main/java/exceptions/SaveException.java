/*
 * Checked exception with no message or cause, told apart from the others only by its type.
 */
package exceptions;

public class SaveException extends Exception {
    public SaveException() {
    }
}
