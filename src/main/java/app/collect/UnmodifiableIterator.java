/*
 * Iterator base whose final remove always throws UnsupportedOperationException; subclasses supply
 * hasNext and next.
 */
package app.collect;

import java.util.Iterator;

public abstract class UnmodifiableIterator implements Iterator {
    @Override // java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
