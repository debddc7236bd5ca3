package app.collect;

import java.util.Comparator;
import java.util.SortedSet;

/** Checks on sorted iterables. */
public final class SortedIterables {
    /**
     * True when iterable is a sorted set ordered by an equal comparator. A sorted set without a
     * comparator counts as natural ordering.
     */
    public static boolean hasSameComparator(Comparator comparator, Iterable iterable) {
        if (!(iterable instanceof SortedSet)) {
            return false;
        }
        Comparator other = ((SortedSet) iterable).comparator();
        if (other == null) {
            other = NaturalOrdering.INSTANCE;
        }
        return comparator.equals(other);
    }
}
