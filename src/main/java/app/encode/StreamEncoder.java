/*
 * Serializes an object graph to JSON on Android's JsonWriter. For each value it chooses between a
 * registered scalar encoder, built-in handling of numbers, collections, arrays and maps, and a
 * registered or fallback complex encoder. Complex encoders call back into add, which names a field
 * and recurses into writeObject, so the nesting follows the object graph. Scalar encoders write
 * through writeString or writeBoolean. finish must be called after the last value so buffered
 * output reaches the writer.
 */
package app.encode;

import android.util.JsonWriter;

import app.encoding.ComplexEncoder;
import app.encoding.EncoderContext;
import app.encoding.ScalarEncoder;
import app.encoding.ScalarWriter;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * Writes one value as JSON to a writer, through the registered encoders: null, numbers, arrays,
 * collections and maps directly, a class's scalar encoder as one value, its complex encoder (or
 * the fallback) as an object.
 */
final class StreamEncoder implements EncoderContext, ScalarWriter {

    private final JsonWriter json;
    private final Map<Class, ComplexEncoder> encoders;
    private final Map<Class, ScalarEncoder> valueEncoders;
    private final ComplexEncoder fallback;

    StreamEncoder(Writer writer, Map<Class, ComplexEncoder> encoders, Map<Class, ScalarEncoder> valueEncoders,
            ComplexEncoder fallback, boolean prettyPrint) {
        // prettyPrint only sets a two-space indent; without it JsonWriter writes compact output.
        this.json = new JsonWriter(writer);
        if (prettyPrint) {
            json.setIndent("  ");
        }
        this.encoders = encoders;
        this.valueEncoders = valueEncoders;
        this.fallback = fallback;
    }

    /**
     * inline: a complex encoder's fields go into the object already open, without braces of
     * their own.
     */
    StreamEncoder writeObject(Object value, boolean inline) throws IOException {
        if (value == null) {
            json.nullValue();
            return this;
        }
        // Both lookups use the exact runtime class, so a subclass does not match an encoder
        // registered for its parent.
        ScalarEncoder scalar = valueEncoders.get(value.getClass());
        ComplexEncoder encoder = encoders.get(value.getClass());
        // A scalar encoder wins over everything, and a registered complex encoder wins over the
        // built-in Number, collection and map handling, which apply only when encoder is null.
        if (scalar != null) {
            scalar.encode(value, this);
        } else if (encoder == null && value instanceof Number) {
            json.value((Number) value);
        } else if (encoder == null && (value instanceof Collection || value.getClass().isArray())) {
            json.beginArray();
            if (value instanceof Collection) {
                for (Object item : (Collection<?>) value) {
                    writeObject(item, false);
                }
            } else {
                for (int i = 0; i < Array.getLength(value); i++) {
                    writeObject(Array.get(value, i), false);
                }
            }
            json.endArray();
        } else if (encoder == null && value instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys become names through String.valueOf, so a null key is written as the name
                // null and a key of 5 as the name 5.
                add(String.valueOf(e.getKey()), e.getValue());
            }
            json.endObject();
        } else {
            // Everything left reaches here, including a String with no scalar encoder, which then
            // goes through the fallback inside braces of its own.
            if (!inline) {
                json.beginObject();
            }
            (encoder != null ? encoder : fallback).encode(value, this);
            if (!inline) {
                json.endObject();
            }
        }
        return this;
    }

    @Override
    public EncoderContext add(String name, Object value) throws IOException {
        json.name(name);
        return writeObject(value, false);
    }

    @Override
    public void writeString(String value) throws IOException {
        json.value(value);
    }

    @Override
    public void writeBoolean(boolean value) throws IOException {
        json.value(value);
    }

    /**
     * Only flushes and does not close, so the caller keeps ownership of the writer.
     */
    void finish() throws IOException {
        json.flush();
    }
}
