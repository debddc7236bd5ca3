/*
 * Walks an ImmutableList by index in both directions, with position as the cursor between
 * elements: next reads at position and then advances, previous steps back and then reads. Reads go
 * through list.get, so the list's own bounds checks apply. set and add throw.
 */
package app.collect;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * List iterator over an immutable list, starting at position. set and add throw
 * UnsupportedOperationException.
 */
public final class UnmodifiableListIterator extends UnmodifiableIterator implements ListIterator {
    private final ImmutableList list;
    /**
     * Cursor from 0 to size; nextIndex reports it and previousIndex one less, so at 0
     * previousIndex is -1.
     */
    private int position;

    public UnmodifiableListIterator(ImmutableList list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override // java.util.ListIterator
    public final boolean hasNext() {
        return this.position < this.list.size();
    }

    @Override // java.util.ListIterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment: at position 2 this returns element 2 and leaves position at 3.
        return this.list.get(this.position++);
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.position > 0;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Pre-decrement: from position 3 it returns element 2, so next followed by previous yields
        // the same element twice.
        return this.list.get(--this.position);
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.position;
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        return this.position - 1;
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }
}
