/*
 * Wraps an Ordering so that every comparison runs in the opposite direction, and reversing it
 * again hands back the wrapped ordering.
 */
package app.collect;

import java.io.Serializable;

public final class ReverseOrdering extends Ordering implements Serializable {
    public final Ordering forwardOrder;

    public ReverseOrdering(Ordering ordering) {
        super(0);
        this.forwardOrder = ordering;
    }

    @Override
    public final Ordering reverse() {
        // Returns the wrapped ordering itself instead of wrapping this one again, so reversing
        // twice gives back the original object.
        return this.forwardOrder;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The arguments are swapped, so compare(a, b) equals forwardOrder.compare(b, a) and forwardOrder's order is
        // inverted.
        return this.forwardOrder.compare(obj2, obj);
    }

    @Override // java.util.Comparator
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ReverseOrdering) {
            return this.forwardOrder.equals(((ReverseOrdering) obj).forwardOrder);
        }
        return false;
    }

    public final int hashCode() {
        // Equal reverse orderings wrap equal forward orderings, so negating the wrapped hash keeps
        // hashCode consistent with equals.
        return -this.forwardOrder.hashCode();
    }

    public final String toString() {
        return this.forwardOrder.toString().concat(".reverse()");
    }
}
