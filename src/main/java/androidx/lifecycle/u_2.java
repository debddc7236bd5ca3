package androidx.lifecycle;

/**
 * Throwing helpers.
 */
public final class u_2 {
    public static void w(String message) {
        throw new IllegalStateException(message);
    }

    public static void v(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void j(String message) {
        throw new NullPointerException(message);
    }

    public static void c(int capacity, int size) {
        throw new IllegalArgumentException(new StringBuilder(capacity).append("negative size: ").append(size).toString());
    }

    public static void b() {
        throw new ClassCastException();
    }
}
