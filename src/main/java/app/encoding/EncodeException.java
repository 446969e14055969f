/*
 * An unchecked exception carrying only a message, so throwing it needs no throws clause.
 */
package app.encoding;

public class EncodeException extends RuntimeException {
    public EncodeException(String message) {
        super(message);
    }
}
