package app.collect;

import java.util.Iterator;

/**
 * Set of exactly one element p. contains, hashCode and toString call p directly, so p must not be
 * null.
 */
public final class SingletonImmutableSet extends ImmutableSet {
    public final transient Object p;

    public SingletonImmutableSet(Object obj) {
        this.p = obj;
    }

    @Override
    public final int c(Object[] objArr) {
        // objArr needs at least one slot. The return value is the number of elements written.
        objArr[0] = this.p;
        return 1;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        // Delegates to p.equals, so matching follows the element's own equality.
        return this.p.equals(obj);
    }

    @Override
    public final UnmodifiableIterator f() {
        return new SingletonIterator(this.p);
    }

    @Override
    public final ImmutableList h() {
        Object[] objArr = {this.p};
        for (int i = 0; i < 1; i++) {
            UnmodifiableListIterator sharedIterator = ImmutableList.n;
            // A null element is reported instead of being put in the list.
            if (objArr[i] == null) {
                app.util.Exceptions.throwNullPointer("at index " + i);
                return null;
            }
        }
        return ImmutableList.j(objArr, 1);
    }

    public final int hashCode() {
        // Matches the Set contract: the hash is the sum of element hashes, here just p's.
        return this.p.hashCode();
    }

    @Override // java.lang.Iterable, java.util.Collection, java.util.Set
    public final Iterator iterator() {
        return new SingletonIterator(this.p);
    }

    @Override // java.util.Collection, java.util.Set
    public final int size() {
        return 1;
    }

    public final String toString() {
        return "[" + this.p.toString() + "]";
    }
}
