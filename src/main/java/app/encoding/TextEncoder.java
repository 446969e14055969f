/*
 * write sends JSON to a caller's writer; writeToString returns it as a string and declares no
 * checked exception.
 */
package app.encoding;

import java.io.IOException;
import java.io.Writer;

/**
 * Encodes objects to JSON text.
 */
public interface TextEncoder {
    void write(Object value, Writer writer) throws IOException;

    String writeToString(Object value);
}
