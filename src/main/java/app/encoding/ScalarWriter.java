/*
 * The only two scalar kinds a ScalarEncoder can emit: a string or a boolean.
 */
package app.encoding;

import java.io.IOException;

public interface ScalarWriter {
    void writeString(String value) throws IOException;

    void writeBoolean(boolean value) throws IOException;
}
