/*
 * Tests Serializer end to end. Encoders registered by class turn objects into JSON text through
 * writers from newWriter, and dates come out as ISO-8601 UTC strings. Pretty printing is optional,
 * and registration changes are visible to writers made before them.
 */
package app.encode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.Test;

import app.encoding.EncodeException;
import app.encoding.EncoderContext;
import app.encoding.ScalarWriter;
import app.encoding.TextEncoder;

public class SerializerTest {

    static final class Point {
        final int x;
        final String label;
        final Date when;

        Point(int x, String label, Date when) {
            this.x = x;
            this.label = label;
            this.when = when;
        }
    }

    private static Serializer withPoint() {
        // The encoder adds its fields in the order x, label, when, which fixes the key order of
        // the expected JSON.
        return new Serializer().registerEncoder(Point.class, (value, context) -> {
            Point p = (Point) value;
            ((EncoderContext) context).add("x", p.x).add("label", p.label).add("when", p.when);
        });
    }

    // Jobs

    @Test
    public void registeredEncoderWritesObjectWithDate() {
        String json = withPoint().newWriter().writeToString(new Point(3, "p", new Date(1000)));
        // Date(1000) is one second after the epoch, so it is written as 00:00:01.000Z.
        assertEquals("{\"x\":3,\"label\":\"p\",\"when\":\"1970-01-01T00:00:01.000Z\"}", json);
    }

    @Test
    public void prettyPrintIndents() {
        String json = withPoint().setPrettyPrint(true).newWriter().writeToString(new Point(1, null, new Date(0)));
        // A null field is still written, as null; pretty output puts each field on its own line,
        // indented two spaces, with a space after the colon.
        assertEquals("{\n  \"x\": 1,\n  \"label\": null,\n  \"when\": \"1970-01-01T00:00:00.000Z\"\n}", json);
    }

    @Test
    public void missingEncoderThrows() {
        try {
            new Serializer().newWriter().writeToString(new Point(1, "p", null));
            fail();
        } catch (EncodeException e) {
            // The message names the nested class with a dot rather than the $ of its binary name.
            assertEquals("Couldn't find encoder for type app.encode.SerializerTest.Point", e.getMessage());
        }
    }

    // Rules

    @Test
    public void registrationTablesAndSettings() {
        Serializer serializer = withPoint();
        TextEncoder writer = serializer.newWriter();
        // A scalar encoder replaces the complex one for its class; the settings are read at each write.
        serializer.registerValueEncoder(Point.class, (value, out) -> ((ScalarWriter) out).writeString("pt"))
                .setPrettyPrint(true);
        // Booleans need no registered encoder; the list becomes an array of "pt" and true.
        assertEquals("[\n  \"pt\",\n  true\n]", writer.writeToString(Arrays.asList(new Point(1, "p", null), true)));
        // configure hands the registry to the configurer.
        serializer.configure(registry -> registry.registerEncoder(Point.class, (value, context) -> { }));
        // An encoder that adds nothing gives an empty object, and switching pretty printing back
        // off restores the compact form.
        assertEquals("{\"k\":{}}", serializer.setPrettyPrint(false).newWriter()
                .writeToString(Collections.singletonMap("k", new Point(1, "p", null))));
        // Object arrays become JSON arrays; 2.5 keeps its fraction and a null element is written
        // as null.
        assertEquals("[1,2.5,null]", serializer.newWriter().writeToString(new Object[] {1, 2.5, null}));
    }
}
