/*
 * Checked exception with no message or cause, declared by LevelRepository's loading methods.
 */
package exceptions;

public class LevelException extends Exception {
    public LevelException() {
    }
}
