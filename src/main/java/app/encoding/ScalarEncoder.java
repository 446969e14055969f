/*
 * StreamEncoder checks these before anything else, by exact class, and passes itself as out.
 */
package app.encoding;

import java.io.IOException;

/**
 * Encodes a value as one JSON scalar, written through out, a {@link ScalarWriter}.
 */
public interface ScalarEncoder {
    void encode(Object value, Object out) throws IOException;
}
