package app.collect;

import java.util.Comparator;

/**
 * Comparator that can be reversed. The constructor's int only tells the orderings' constructors
 * apart; it holds no state.
 */
public abstract class Ordering implements Comparator {
    public Ordering(int unused) {
    }

    /** This ordering reversed. */
    public Ordering reverse() {
        return new ReverseOrdering(this);
    }
}
