package app.collect;

import java.io.Serializable;

public final class ReverseOrdering extends Ordering implements Serializable {
    public final Ordering m;

    public ReverseOrdering(Ordering ordering) {
        super(0);
        this.m = ordering;
    }

    @Override
    public final Ordering a() {
        return this.m;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // The arguments are swapped, so compare(a, b) equals m.compare(b, a) and m's order is
        // inverted.
        return this.m.compare(obj2, obj);
    }

    @Override // java.util.Comparator
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof ReverseOrdering) {
            // Two reversals are equal exactly when the orderings they wrap are equal.
            return this.m.equals(((ReverseOrdering) obj).m);
        }
        return false;
    }

    public final int hashCode() {
        // Equal reversals wrap equal orderings, so their hashes match.
        return -this.m.hashCode();
    }

    public final String toString() {
        return this.m.toString().concat(".reverse()");
    }
}
