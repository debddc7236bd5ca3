package app.collect;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class CollectTest {
    static final RegularImmutableSortedSet SET = new RegularImmutableSortedSet(ImmutableList.j(new Object[] {10, 20, 30}, 3), s_2.n);
    static final RegularImmutableSortedSet EMPTY = ImmutableSortedSet.l(s_2.n);

    static TreeSet<Object> sorted(Comparator<Object> comparator, Object... elements) {
        TreeSet<Object> set = new TreeSet<>(comparator);
        set.addAll(asList(elements));
        return set;
    }

    @Test
    public void containsAndContainsAll() {
        assertEquals(asList(true, false, false, false), asList(SET.contains(20), SET.contains(25), SET.contains(null), SET.contains("20")));
        assertTrue(SET.containsAll(sorted(null, 10, 30)));
        assertFalse(SET.containsAll(sorted(null, 10, 25)));
        assertFalse(SET.containsAll(sorted(null, 5, 10)));
        assertFalse(SET.containsAll(sorted(null, 30, 40)));
        assertFalse(SET.containsAll(sorted(null, "a", "b")));
        assertFalse(EMPTY.containsAll(sorted(null, 1, 2)));
        assertTrue(SET.containsAll(asList(30, 10)));
        assertFalse(SET.containsAll(asList(10, 40)));
    }

    @Test
    public void equalsWithSameAndOtherComparators() {
        assertTrue(SET.equals(sorted(null, 30, 20, 10)));
        assertFalse(SET.equals(sorted(null, 10, 20, 31)));
        assertTrue(SET.equals(sorted(Collections.reverseOrder(), 10, 20, 30)));
        assertTrue(SET.equals(new HashSet<>(asList(10, 20, 30))));
        assertFalse(SET.equals(new HashSet<>(asList(10, 20))));
        assertFalse(SET.equals(asList(10, 20, 30)));
        assertTrue(EMPTY.equals(new HashSet<>()));
        assertEquals(60, SET.hashCode());
    }

    @Test
    public void navigatesAndViews() {
        assertEquals(asList(10, 30), asList(SET.first(), SET.last()));
        assertThrows(NoSuchElementException.class, EMPTY::first);
        assertThrows(NoSuchElementException.class, EMPTY::last);
        assertEquals(asList(20, 30, null), asList(SET.ceiling(20), SET.ceiling(25), SET.ceiling(31)));
        assertEquals(asList(20, 20, null), asList(SET.floor(20), SET.floor(25), SET.floor(5)));
        assertEquals(asList(30, null, 10, null), asList(SET.higher(20), SET.higher(30), SET.lower(20), SET.lower(10)));
        assertThrows(NullPointerException.class, () -> SET.floor(null));
        Iterator down = SET.descendingIterator();
        assertEquals(asList(30, 20, 10, false), asList(down.next(), down.next(), down.next(), down.hasNext()));
        assertThrows(UnsupportedOperationException.class, () -> SET.iterator().remove());
        assertSame(SET, SET.o(0, 3));
        assertEquals("[20, 30]", SET.o(1, 3).toString());
        assertSame(EMPTY, SET.o(2, 1));
        assertEquals("[10] [10, 20] [20, 30] [30] [10, 20]", SET.headSet(20) + " " + SET.headSet(20, true) + " "
                + SET.tailSet(20) + " " + SET.tailSet(20, false) + " " + SET.subSet(10, 30));
        assertThrows(IllegalArgumentException.class, () -> SET.subSet(30, 10));
        ImmutableSortedSet descending = SET.descendingSet();
        assertEquals("[30, 20, 10] 20", descending + " " + descending.ceiling(25));
        assertSame(s_2.n, descending.descendingSet().comparator());
        assertThrows(UnsupportedOperationException.class, SET::pollFirst);
    }

    @Test
    public void reverseOrderingSingletonAndFido() {
        Ordering reverse = s_2.n.a();
        assertTrue(reverse.compare(1, 2) > 0);
        assertSame(s_2.n, reverse.a());
        assertEquals(new ReverseOrdering(s_2.n), reverse);
        assertEquals(new ReverseOrdering(s_2.n).hashCode(), reverse.hashCode());
        assertNotEquals(reverse, s_2.n);
        assertEquals("Ordering.natural().reverse()", reverse.toString());
        SingletonImmutableSet set = new SingletonImmutableSet("FIDO");
        Object[] copy = new Object[1];
        assertEquals(asList(true, false, 1, "FIDO", "[FIDO]"), asList(set.contains("FIDO"), set.contains("fido"), set.c(copy), copy[0], set.toString()));
        assertEquals(asList("FIDO"), set.h());
        assertEquals(Collections.singleton("FIDO"), set);
        assertEquals("at index 0", assertThrows(NullPointerException.class, () -> new SingletonImmutableSet(null).h()).getMessage());
        assertEquals(asList(3, false), asList(FidoConstants.fidoConfig.kind, FidoConstants.fidoConfig.value));
    }
}
