/*
 * Static helpers that each throw one unchecked exception and never return normally;
 * throwNegativeSize builds its message from the size, so -3 gives "negative size: -3".
 */
package app.util;

/**
 * Throwing helpers.
 */
public final class Exceptions {
    public static void throwIllegalState(String message) {
        throw new IllegalStateException(message);
    }

    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }

    public static void throwNegativeSize(int size) {
        throw new IllegalArgumentException("negative size: " + size);
    }

    public static void throwClassCast() {
        throw new ClassCastException();
    }
}
