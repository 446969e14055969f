/*
 * StreamEncoder passes itself as context and wraps the call in braces unless it is writing inline.
 */
package app.encoding;

import java.io.IOException;

/**
 * Encodes an object as a JSON object: writes its fields through context, an {@link EncoderContext}.
 */
public interface ComplexEncoder {
    void encode(Object value, Object context) throws IOException;
}
