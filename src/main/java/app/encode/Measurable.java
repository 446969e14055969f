/*
 * Declares one method that returns an int measure of the implementer.
 */
package app.encode;

public interface Measurable {
    public int measure();
}
