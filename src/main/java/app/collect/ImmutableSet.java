package app.collect;

import java.util.AbstractSet;
import java.util.Spliterator;

/**
 * Base of the immutable sets. Equality and hash follow the Set contract. internalArrayStart,
 * internalArrayEnd and internalArray expose a backing array, which only array-backed sets have.
 */
public abstract class ImmutableSet extends AbstractSet {
    /** Spliterator characteristics of these sets: immutable, without nulls, distinct. */
    public static final int SPLITERATOR_CHARACTERISTICS = Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.DISTINCT;

    /** Copies the elements into objArr from index 0 and returns how many were written. */
    public abstract int copyIntoArray(Object[] objArr);

    /** Index in internalArray() of the first element. */
    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    /** Index in internalArray() just past the last element. */
    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    public abstract UnmodifiableIterator unmodifiableIterator();

    /** The backing array, or null when there is none. */
    public Object[] internalArray() {
        return null;
    }

    /** The elements as a list, in iteration order. */
    public abstract ImmutableList asList();
}
