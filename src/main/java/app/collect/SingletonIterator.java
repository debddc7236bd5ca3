/*
 * Yields value exactly once: the first next returns it and sets done, after which hasNext is false
 * and next throws NoSuchElementException.
 */
package app.collect;

import java.util.NoSuchElementException;

/** Iterator over the single element held in value. */
public final class SingletonIterator extends UnmodifiableIterator {
    /**
     * May be null, and is then returned like any other value.
     */
    private final Object value;
    private boolean done;

    public SingletonIterator(Object obj) {
        this.value = obj;
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return !this.done;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (this.done) {
            throw new NoSuchElementException();
        }
        this.done = true;
        return this.value;
    }
}
