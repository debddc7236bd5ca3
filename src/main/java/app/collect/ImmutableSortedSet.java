package app.collect;

import java.util.Collections;
import java.util.Comparator;
import java.util.NavigableSet;

/**
 * Immutable set sorted by its comparator. The views are sub-ranges found by the insertion points
 * headIndex and tailIndex, and the descending set runs the reversed list with the reversed comparator.
 */
public abstract class ImmutableSortedSet extends ImmutableSet implements NavigableSet {
    public final transient Comparator comparator;

    public ImmutableSortedSet(Comparator comparator) {
        this.comparator = comparator;
    }

    /** The empty set sorted by comparator. Natural ordering shares one instance. */
    public static RegularImmutableSortedSet emptySet(Comparator comparator) {
        if (NaturalOrdering.INSTANCE.equals(comparator)) {
            return RegularImmutableSortedSet.NATURAL_EMPTY_SET;
        }
        return new RegularImmutableSortedSet(RegularImmutableList.EMPTY, comparator);
    }

    /** Number of elements below obj, or at or below it when z. */
    public abstract int headIndex(Object obj, boolean z);

    /** Index of the first element above obj, or at or above it when z. */
    public abstract int tailIndex(Object obj, boolean z);

    /** Elements fromIndex inclusive to toIndex exclusive. */
    public abstract ImmutableSortedSet getSubSet(int fromIndex, int toIndex);

    @Override // java.util.SortedSet
    public final Comparator comparator() {
        return this.comparator;
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet headSet(Object toElement) {
        return headSet(toElement, false);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet headSet(Object toElement, boolean inclusive) {
        return getSubSet(0, headIndex(toElement, inclusive));
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet tailSet(Object fromElement) {
        return tailSet(fromElement, true);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet tailSet(Object fromElement, boolean inclusive) {
        return getSubSet(tailIndex(fromElement, inclusive), size());
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet subSet(Object fromElement, Object toElement) {
        return subSet(fromElement, true, toElement, false);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) {
        if (this.comparator.compare(fromElement, toElement) > 0) {
            throw new IllegalArgumentException("fromElement " + fromElement + " is above toElement " + toElement);
        }
        return tailSet(fromElement, fromInclusive).headSet(toElement, toInclusive);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet descendingSet() {
        Comparator reversed = this.comparator instanceof Ordering ? ((Ordering) this.comparator).reverse() : Collections.reverseOrder(this.comparator);
        return new RegularImmutableSortedSet(asList().reverse(), reversed);
    }

    @Override // java.util.NavigableSet
    public final Object pollFirst() {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.NavigableSet
    public final Object pollLast() {
        throw new UnsupportedOperationException();
    }
}
