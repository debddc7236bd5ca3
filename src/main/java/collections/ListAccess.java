package collections;

import java.util.List;

public final class ListAccess {
    /** The element at index, or null when index is out of range. */
    public static Object getOrNull(int index, List list) {
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }
}
