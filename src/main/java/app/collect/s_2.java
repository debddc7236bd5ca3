package app.collect;

/** Natural ordering of Comparable elements, by their compareTo. */
public final class s_2 extends Ordering {
    public static final s_2 n = new s_2();

    private s_2() {
        super(0);
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ((Comparable) obj).compareTo(obj2);
    }

    public final String toString() {
        return "Ordering.natural()";
    }
}
