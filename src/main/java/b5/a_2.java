package b5;

import java.util.Arrays;

/** Immutable byte sequence, equal to another with the same bytes. */
public final class a_2 {
    private final byte[] data;

    public a_2(byte[] data) {
        this.data = data.clone();
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof a_2 && Arrays.equals(((a_2) object).data, this.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }
}
