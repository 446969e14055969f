/*
 * Checks that ByteArrayValue serves its own array as a Glide Resource and that recycle leaves it
 * intact: the same array, size 3 for three bytes, and class byte[].
 */
package app.bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.engine.Resource;

import org.junit.Test;

public class ByteArrayValueTest {

    @Test
    public void glideResourceOverTheArrayItself() {
        byte[] bytes = {1, 2, 3};
        Resource<byte[]> resource = new ByteArrayValue(bytes);
        resource.recycle();
        assertSame(bytes, resource.get());
        assertEquals(3, resource.getSize());
        assertEquals(byte[].class, resource.getResourceClass());
    }
}
