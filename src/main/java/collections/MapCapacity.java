package collections;

public final class MapCapacity {
    /** The initial hash map capacity that holds size entries without a rehash at load 0.75. */
    public static int forSize(int size) {
        if (size < 3) return size + 1;
        if (size < (1 << 30)) return (int) (size / 0.75f + 1.0f);
        return Integer.MAX_VALUE;
    }
}
