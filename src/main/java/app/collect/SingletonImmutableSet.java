package app.collect;

import java.util.Iterator;

/**
 * Set of exactly one element. contains, hashCode and toString call element directly, so it must not be
 * null.
 */
public final class SingletonImmutableSet extends ImmutableSet {
    public final transient Object element;

    public SingletonImmutableSet(Object obj) {
        this.element = obj;
    }

    @Override
    public final int copyIntoArray(Object[] objArr) {
        // objArr needs at least one slot. The return value is the number of elements written.
        objArr[0] = this.element;
        return 1;
    }

    @Override // java.util.Collection, java.util.Set
    public final boolean contains(Object obj) {
        // Delegates to element.equals, so matching follows the element's own equality.
        return this.element.equals(obj);
    }

    @Override
    public final UnmodifiableIterator unmodifiableIterator() {
        return new SingletonIterator(this.element);
    }

    @Override
    public final ImmutableList asList() {
        Object[] objArr = {this.element};
        for (int i = 0; i < 1; i++) {
            UnmodifiableListIterator sharedIterator = ImmutableList.EMPTY_ITR;
            // A null element is reported instead of being put in the list.
            if (objArr[i] == null) {
                app.util.Exceptions.throwNullPointer("at index " + i);
                return null;
            }
        }
        return ImmutableList.asImmutableList(objArr, 1);
    }

    public final int hashCode() {
        // Matches the Set contract: the hash is the sum of element hashes, here just element's.
        return this.element.hashCode();
    }

    @Override // java.lang.Iterable, java.util.Collection, java.util.Set
    public final Iterator iterator() {
        return new SingletonIterator(this.element);
    }

    @Override // java.util.Collection, java.util.Set
    public final int size() {
        return 1;
    }

    public final String toString() {
        return "[" + this.element.toString() + "]";
    }
}
