/*
 * Turns objects into text using encoders looked up by class. Two maps hold per-class encoders, one
 * for composite values and one for scalar values. A class sits in at most one map, because each
 * register call removes it from the other. The writer from newWriter builds a fresh StreamEncoder
 * per call from the current maps, default encoder and pretty-print flag, then writes one value and
 * finishes. String, Boolean and Date get scalar encoders at construction.
 */
package app.encode;

import app.encoderconfig.EncoderConfigurer;
import app.encoderconfig.EncoderRegistry;
import app.encoding.ComplexEncoder;
import app.encoding.EncodeException;
import app.encoding.EncoderContext;
import app.encoding.ScalarEncoder;
import app.encoding.ScalarWriter;
import app.encoding.TextEncoder;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class Serializer implements EncoderRegistry {
    // Fallback used for types that have no registered encoder.
    private static final ComplexEncoder unsupportedEncoder =
            (value, context) -> throwUnsupported(value, (EncoderContext) context);

    private static final ScalarEncoder stringEncoder = (o, out) -> writeString((String) o, (ScalarWriter) out);
    private static final ScalarEncoder booleanEncoder = (o, out) -> writeBoolean((Boolean) o, (ScalarWriter) out);
    private static final DateEncoder dateEncoder = new DateEncoder();

    private final Map<Class, ComplexEncoder> encodersByClass = new HashMap<>();
    private final Map<Class, ScalarEncoder> valueEncodersByClass = new HashMap<>();
    /**
     * Used for values whose class has no entry; by default it throws an EncodeException naming the
     * class.
     */
    private ComplexEncoder defaultEncoder = unsupportedEncoder;
    private boolean prettyPrint = false;

    public Serializer() {
        registerValueEncoder(String.class, stringEncoder);
        registerValueEncoder(Boolean.class, booleanEncoder);
        registerValueEncoder(Date.class, dateEncoder);
    }

    private static void throwUnsupported(Object value, EncoderContext context) {
        throw new EncodeException("Couldn't find encoder for type "
                + value.getClass().getCanonicalName());
    }

    private static void writeString(String s, ScalarWriter out) throws IOException {
        out.writeString(s);
    }

    private static void writeBoolean(Boolean b, ScalarWriter out) throws IOException {
        out.writeBoolean(b);
    }

    public TextEncoder newWriter() {
        return new TextEncoder() {
            @Override
            public void write(Object value, Writer writer) throws IOException {
                // The fields are read on each write call, so changes made after newWriter still
                // affect later writes.
                StreamEncoder encoder = new StreamEncoder(writer, encodersByClass,
                        valueEncodersByClass, defaultEncoder, prettyPrint);
                encoder.writeObject(value, false);
                encoder.finish();
            }

            @Override
            public String writeToString(Object value) {
                StringWriter writer = new StringWriter();
                try {
                    // An IOException here is swallowed, and the text written so far is returned,
                    // possibly empty.
                    write(value, writer);
                } catch (IOException ignored) {
                }
                return writer.toString();
            }
        };
    }

    /**
     * Hands this registry to the configurer so it can register encoders, then returns this for
     * chaining.
     */
    public Serializer configure(EncoderConfigurer config) {
        config.configure(this);
        return this;
    }

    public Serializer setPrettyPrint(boolean prettyPrint) {
        this.prettyPrint = prettyPrint;
        return this;
    }

    @Override
    public Serializer registerEncoder(Class clazz, ComplexEncoder encoder) {
        encodersByClass.put(clazz, encoder);
        // Removing the class from the scalar map keeps each class bound to one kind of encoder, so
        // registering Date here replaces the built-in date encoder.
        valueEncodersByClass.remove(clazz);
        return this;
    }

    public Serializer registerValueEncoder(Class clazz, ScalarEncoder encoder) {
        valueEncodersByClass.put(clazz, encoder);
        encodersByClass.remove(clazz);
        return this;
    }

    // Writes dates as ISO-8601 timestamps in UTC.
    private static final class DateEncoder implements ScalarEncoder {
        /**
         * A fixed pattern in UTC with the US locale gives the same output on any device; the epoch
         * instant formats as 1970-01-01T00:00:00.000Z.
         */
        private static final DateFormat dateFormat = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        static {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        public void writeDate(Date date, ScalarWriter out) throws IOException {
            out.writeString(dateFormat.format(date));
        }

        @Override
        public void encode(Object value, Object out) throws IOException {
            writeDate((Date) value, (ScalarWriter) out);
        }
    }
}
