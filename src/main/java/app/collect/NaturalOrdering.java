/*
 * Orders Comparable elements by their own compareTo, as the one shared instance that
 * ImmutableSortedSet and SortedIterables treat as natural ordering.
 */
package app.collect;

/** Natural ordering of Comparable elements, by their compareTo. */
public final class NaturalOrdering extends Ordering {
    public static final NaturalOrdering INSTANCE = new NaturalOrdering();

    private NaturalOrdering() {
        super(0);
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        // Throws ClassCastException when obj is not Comparable.
        return ((Comparable) obj).compareTo(obj2);
    }

    public final String toString() {
        return "Ordering.natural()";
    }
}
