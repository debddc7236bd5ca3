package app.collect;

import java.util.Collections;
import java.util.Comparator;
import java.util.NavigableSet;

/**
 * Immutable set sorted by the comparator p. The views are sub-ranges found by the insertion points
 * m and n, and the descending set runs the reversed list with the reversed comparator.
 */
public abstract class ImmutableSortedSet extends ImmutableSet implements NavigableSet {
    public final transient Comparator p;

    public ImmutableSortedSet(Comparator comparator) {
        this.p = comparator;
    }

    /** The empty set sorted by comparator. Natural ordering shares one instance. */
    public static RegularImmutableSortedSet l(Comparator comparator) {
        if (NaturalOrdering.INSTANCE.equals(comparator)) {
            return RegularImmutableSortedSet.s;
        }
        return new RegularImmutableSortedSet(RegularImmutableList.EMPTY, comparator);
    }

    /** Number of elements below obj, or at or below it when z. */
    public abstract int m(Object obj, boolean z);

    /** Index of the first element above obj, or at or above it when z. */
    public abstract int n(Object obj, boolean z);

    /** Elements fromIndex inclusive to toIndex exclusive. */
    public abstract ImmutableSortedSet o(int fromIndex, int toIndex);

    @Override // java.util.SortedSet
    public final Comparator comparator() {
        return this.p;
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet headSet(Object toElement) {
        return headSet(toElement, false);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet headSet(Object toElement, boolean inclusive) {
        return o(0, m(toElement, inclusive));
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet tailSet(Object fromElement) {
        return tailSet(fromElement, true);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet tailSet(Object fromElement, boolean inclusive) {
        return o(n(fromElement, inclusive), size());
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet subSet(Object fromElement, Object toElement) {
        return subSet(fromElement, true, toElement, false);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet subSet(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) {
        if (this.p.compare(fromElement, toElement) > 0) {
            throw new IllegalArgumentException("fromElement " + fromElement + " is above toElement " + toElement);
        }
        return tailSet(fromElement, fromInclusive).headSet(toElement, toInclusive);
    }

    @Override // java.util.NavigableSet
    public final ImmutableSortedSet descendingSet() {
        Comparator reversed = this.p instanceof Ordering ? ((Ordering) this.p).a() : Collections.reverseOrder(this.p);
        return new RegularImmutableSortedSet(h().h(), reversed);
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
