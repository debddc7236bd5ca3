package crypto.kms;

import java.util.Arrays;

/** Immutable byte sequence, equal to another with the same bytes. */
public final class Bytes {
    private final byte[] data;

    public Bytes(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof Bytes && Arrays.equals(((Bytes) object).data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
