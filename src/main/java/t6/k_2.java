package t6;

import java.util.Collection;

public final class k_2 {
    /** Adds every element; true when the collection changed. */
    public static boolean N(Collection collection, Iterable elements) {
        boolean changed = false;
        for (Object element : elements) {
            changed |= collection.add(element);
        }
        return changed;
    }
}
