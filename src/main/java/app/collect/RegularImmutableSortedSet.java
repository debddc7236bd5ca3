package app.collect;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Immutable sorted set backed by the list elements. The binary searches and in-order walks below
 * assume elements is sorted by the comparator.
 */
public final class RegularImmutableSortedSet extends ImmutableSortedSet {
    public static final RegularImmutableSortedSet NATURAL_EMPTY_SET;
    public final transient ImmutableList elements;

    static {
        // Reading the field makes sure ImmutableList is initialized first.
        UnmodifiableListIterator sharedIterator = ImmutableList.EMPTY_ITR;
        NATURAL_EMPTY_SET = new RegularImmutableSortedSet(RegularImmutableList.EMPTY, NaturalOrdering.INSTANCE);
    }

    public RegularImmutableSortedSet(ImmutableList immutableList, Comparator comparator) {
        super(comparator);
        this.elements = immutableList;
    }

    @Override
    public final int copyIntoArray(Object[] objArr) {
        return this.elements.copyIntoArray(objArr);
    }

    @Override // java.util.NavigableSet
    public final Object ceiling(Object obj) {
        // tailIndex(obj, true) is the index of the first element not below obj. When it equals size, no
        // element qualifies and null is returned.
        int lowerBoundIndex = tailIndex(obj, true);
        if (lowerBoundIndex == this.elements.size()) {
            return null;
        }
        return this.elements.get(lowerBoundIndex);
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        boolean z = false;
        if (obj != null) {
            try {
                // A null argument is never contained. An argument the comparator cannot handle
                // with a ClassCastException also counts as not contained.
                if (Collections.binarySearch(this.elements, obj, this.comparator) >= 0) {
                    z = true;
                }
            } catch (ClassCastException unused) {
            }
        }
        return z;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean containsAll(Collection collection) {
        Comparator comparator = this.comparator;
        // The merge walk below runs only when SortedIterables.hasSameComparator accepts the collection and it has more than
        // one element. Every other case goes to the general check.
        if (SortedIterables.hasSameComparator(comparator, collection) && collection.size() > 1) {
            UnmodifiableListIterator listIterator = this.elements.listIterator(0);
            Iterator it = collection.iterator();
            if (listIterator.hasNext()) {
                Object next = it.next();
                Object next2 = listIterator.next();
                try {
                    while (true) {
                        // This walk needs the collection to iterate in the same order as elements. Below
                        // zero, the set advances. At zero, the collection advances. Above zero,
                        // the collection holds an element missing from the set.
                        int compare = comparator.compare(next2, next);
                        if (compare < 0) {
                            if (listIterator.hasNext()) {
                                next2 = listIterator.next();
                            } else {
                                return false;
                            }
                        } else {
                            if (compare == 0) {
                                if (!it.hasNext()) {
                                    return true;
                                }
                                next = it.next();
                            } else {
                                return false;
                            }
                        }
                    }
                } catch (NullPointerException | ClassCastException unused) {
                }
            }
            // Reached when elements is empty or the comparator rejected an element. A collection with
            // more than one element then cannot be contained.
            return false;
        } else {
            return super.containsAll(collection);
        }
    }

    @Override
    public final int internalArrayStart() {
        return this.elements.internalArrayStart();
    }

    @Override // java.util.NavigableSet
    public final Iterator descendingIterator() {
        return this.elements.reverse().listIterator(0);
    }

    @Override
    public final int internalArrayEnd() {
        return this.elements.internalArrayEnd();
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof Set) {
            Set set = (Set) obj;
            ImmutableList immutableList = this.elements;
            // Sets of different sizes are never equal. Equal sizes and an empty elements list mean both sets
            // are empty.
            if (immutableList.size() != set.size()) {
                return false;
            }
            if (isEmpty()) {
                return true;
            }
            Comparator comparator = this.comparator;
            if (!SortedIterables.hasSameComparator(comparator, set)) {
                return containsAll(set);
            }
            Iterator it = set.iterator();
            try {
                // Elements are compared pairwise in iteration order. A null element, a rejected
                // type or an iterator that runs short makes the sets unequal.
                UnmodifiableListIterator listIterator = immutableList.listIterator(0);
                while (listIterator.hasNext()) {
                    Object next = listIterator.next();
                    Object next2 = it.next();
                    if (next2 == null || comparator.compare(next, next2) != 0) {
                        return false;
                    }
                }
                return true;
            } catch (ClassCastException | NoSuchElementException unused) {
                return false;
            }
        }
        return false;
    }

    @Override
    public final UnmodifiableIterator unmodifiableIterator() {
        return this.elements.listIterator(0);
    }

    @Override // java.util.SortedSet
    public final Object first() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return this.elements.get(0);
    }

    @Override // java.util.NavigableSet
    public final Object floor(Object obj) {
        // headIndex(obj, true) counts the elements at or below obj, so minus one is the last such index. A
        // result of -1 means none, and null is returned.
        int upperBoundIndex = headIndex(obj, true) - 1;
        if (upperBoundIndex == -1) {
            return null;
        }
        return this.elements.get(upperBoundIndex);
    }

    @Override
    public final Object[] internalArray() {
        return this.elements.internalArray();
    }

    @Override
    public final ImmutableList asList() {
        return this.elements;
    }

    @Override // java.util.NavigableSet
    public final Object higher(Object obj) {
        int lowerBoundIndex = tailIndex(obj, false);
        if (lowerBoundIndex == this.elements.size()) {
            return null;
        }
        return this.elements.get(lowerBoundIndex);
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return this.elements.listIterator(0);
    }

    @Override // java.util.SortedSet
    public final Object last() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        ImmutableList immutableList = this.elements;
        return immutableList.get(immutableList.size() - 1);
    }

    @Override // java.util.NavigableSet
    public final Object lower(Object obj) {
        // headIndex(obj, false) counts only the elements strictly below obj.
        int upperBoundIndex = headIndex(obj, false) - 1;
        if (upperBoundIndex == -1) {
            return null;
        }
        return this.elements.get(upperBoundIndex);
    }

    /**
     * Upper insertion point. For elements = [10, 20, 30]: obj 20 gives 2 with z and 1 without. Obj 25
     * makes binarySearch return -3, and ~(-3) = 2.
     */
    public final int headIndex(Object obj, boolean z) {
        // Throws NullPointerException for a null obj before any search.
        obj.getClass();
        int binarySearch = Collections.binarySearch(this.elements, obj, this.comparator);
        if (binarySearch >= 0) {
            return z ? binarySearch + 1 : binarySearch;
        }
        return ~binarySearch;
    }

    /**
     * Lower insertion point. For elements = [10, 20, 30]: obj 20 gives 1 with z, the equal element, and 2
     * without. Obj 25 gives 2 either way.
     */
    public final int tailIndex(Object obj, boolean z) {
        obj.getClass();
        int binarySearch = Collections.binarySearch(this.elements, obj, this.comparator);
        if (binarySearch >= 0) {
            return z ? binarySearch : binarySearch + 1;
        }
        return ~binarySearch;
    }

    /**
     * Returns elements fromIndex inclusive to toIndex exclusive. The full range returns this set.
     * An empty or inverted range returns the empty set from emptySet.
     */
    public final RegularImmutableSortedSet getSubSet(int fromIndex, int toIndex) {
        ImmutableList immutableList = this.elements;
        if (fromIndex == 0 && toIndex == immutableList.size()) {
            return this;
        }
        Comparator comparator = this.comparator;
        if (fromIndex < toIndex) {
            return new RegularImmutableSortedSet(immutableList.subList(fromIndex, toIndex), comparator);
        }
        return ImmutableSortedSet.emptySet(comparator);
    }

    @Override // java.util.Collection, java.util.Set
    public final int size() {
        return this.elements.size();
    }
}
