/*
 * add returns the context, so a ComplexEncoder can chain its field writes in one expression.
 */
package app.encoding;

import java.io.IOException;

/**
 * The object being written by a {@link ComplexEncoder}: each add writes one named field.
 */
public interface EncoderContext {
    EncoderContext add(String name, Object value) throws IOException;
}
