package app.collect;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Immutable list. The mutators of AbstractList throw UnsupportedOperationException. copyIntoArray,
 * internalArrayStart, internalArrayEnd and internalArray copy out and expose the backing array, as in
 * ImmutableSet.
 */
public abstract class ImmutableList extends AbstractList implements RandomAccess {
    /**
     * Iterator of an empty list, shared. It walks its own empty list: RegularImmutableList initializes
     * this class before itself, so RegularImmutableList.EMPTY may not be set yet.
     */
    public static final UnmodifiableListIterator EMPTY_ITR = new UnmodifiableListIterator(new RegularImmutableList(ObjectArrays.EMPTY_ARRAY, 0, 0), 0);

    /** The first length elements of array, which the list keeps without copying. */
    public static ImmutableList asImmutableList(Object[] array, int length) {
        if (length == 0) {
            return RegularImmutableList.EMPTY;
        }
        return new RegularImmutableList(array, 0, length);
    }

    public abstract int copyIntoArray(Object[] objArr);

    public abstract int internalArrayStart();

    public abstract int internalArrayEnd();

    public abstract Object[] internalArray();

    /** The elements in reverse order. */
    public abstract ImmutableList reverse();

    @Override // java.util.List
    public final UnmodifiableListIterator listIterator(int index) {
        return new UnmodifiableListIterator(this, index);
    }

    @Override // java.util.List
    public abstract ImmutableList subList(int fromIndex, int toIndex);
}
