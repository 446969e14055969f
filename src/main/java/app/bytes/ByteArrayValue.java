package app.bytes;

import app.checks.Guard;

import app.data.GridSpacingDecoration;

/**
 * Stores the given array itself, not a copy, so writes through get() show in later reads and in
 * size().
 */
public class ByteArrayValue implements GridSpacingDecoration<byte[]> {

    private final byte[] bytes;

    public ByteArrayValue(byte[] bytes) {
        this.bytes = Guard.checkNotNull(bytes);
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public void release() {
    }

    @Override
    public int size() {
        return bytes.length;
    }

    @Override
    public Class<byte[]> getValueType() {
        return byte[].class;
    }
}
