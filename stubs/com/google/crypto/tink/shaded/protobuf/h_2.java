// Stand-in for the protobuf ByteString that Tink shades: an immutable byte string.
package com.google.crypto.tink.shaded.protobuf;

public final class h_2 {
    private final byte[] bytes;

    public h_2(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int size() {
        return bytes.length;
    }

    /** The byte at index. */
    public byte c(int index) {
        return bytes[index];
    }
}
