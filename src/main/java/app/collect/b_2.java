package app.collect;

import java.util.Comparator;
import java.util.SortedSet;

/** Checks on sorted iterables. */
public final class b_2 {
    /**
     * True when iterable is a sorted set ordered by an equal comparator. A sorted set without a
     * comparator counts as natural ordering.
     */
    public static boolean i(Comparator comparator, Iterable iterable) {
        if (!(iterable instanceof SortedSet)) {
            return false;
        }
        Comparator other = ((SortedSet) iterable).comparator();
        if (other == null) {
            other = s_2.n;
        }
        return comparator.equals(other);
    }
}
