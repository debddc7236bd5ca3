package app.collect;

import java.util.AbstractSet;
import java.util.Spliterator;

/**
 * Base of the immutable sets. Equality and hash follow the Set contract. d, e and g expose a
 * backing array, which only array-backed sets have.
 */
public abstract class ImmutableSet extends AbstractSet {
    /** Spliterator characteristics of these sets: immutable, without nulls, distinct. */
    public static final int o = Spliterator.IMMUTABLE | Spliterator.NONNULL | Spliterator.DISTINCT;

    /** Copies the elements into objArr from index 0 and returns how many were written. */
    public abstract int c(Object[] objArr);

    /** Index in g() of the first element. */
    public int d() {
        throw new UnsupportedOperationException();
    }

    /** Index in g() just past the last element. */
    public int e() {
        throw new UnsupportedOperationException();
    }

    public abstract UnmodifiableIterator f();

    /** The backing array, or null when there is none. */
    public Object[] g() {
        return null;
    }

    /** The elements as a list, in iteration order. */
    public abstract ImmutableList h();
}
