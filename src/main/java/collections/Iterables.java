package collections;

import java.util.Collection;

public final class Iterables {
    /** The size of a collection; 10 for any other iterable. */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
