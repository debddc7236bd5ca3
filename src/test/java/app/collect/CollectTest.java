package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

public class CollectTest {
    static final RegularImmutableSortedSet SET = new RegularImmutableSortedSet(ImmutableList.j(new Object[] {10, 20, 30}, 3), s_2.n);
    static final RegularImmutableSortedSet EMPTY = ImmutableSortedSet.l(s_2.n);

    static String error(ThrowingRunnable run) {
        try {
            run.run();
        } catch (Throwable thrown) {
            return thrown.getClass().getSimpleName() + ": " + thrown.getMessage();
        }
        return "no error";
    }

    static List<Object> list(Iterator iterator) {
        List<Object> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }

    @Test
    public void containsFindsOnlyComparableMembers() {
        assertTrue(SET.contains(20));
        assertFalse(SET.contains(25));
        assertFalse(SET.contains(null));
        assertFalse(SET.contains("20"));
    }

    @Test
    public void containsAllWalksSameOrderSetsAndChecksOthersOneByOne() {
        assertTrue(SET.containsAll(new TreeSet<>(Arrays.asList(10, 30))));
        assertFalse(SET.containsAll(new TreeSet<>(Arrays.asList(10, 25))));
        assertFalse(SET.containsAll(new TreeSet<>(Arrays.asList(5, 10))));
        assertFalse(SET.containsAll(new TreeSet<>(Arrays.asList(30, 40))));
        assertFalse(SET.containsAll(new TreeSet<>(Arrays.asList("a", "b"))));
        assertFalse(EMPTY.containsAll(new TreeSet<>(Arrays.asList(1, 2))));
        assertTrue(SET.containsAll(Arrays.asList(30, 10)));
        assertFalse(SET.containsAll(Arrays.asList(10, 40)));
    }

    @Test
    public void equalsComparesSameOrderSetsPairwiseAndOthersByContent() {
        assertTrue(SET.equals(new TreeSet<>(Arrays.asList(30, 20, 10))));
        assertFalse(SET.equals(new TreeSet<>(Arrays.asList(10, 20, 31))));
        TreeSet<Object> reversed = new TreeSet<>(Collections.reverseOrder());
        reversed.addAll(Arrays.asList(10, 20, 30));
        assertTrue(SET.equals(reversed));
        assertTrue(SET.equals(new HashSet<>(Arrays.asList(10, 20, 30))));
        assertFalse(SET.equals(new HashSet<>(Arrays.asList(10, 20))));
        assertFalse(SET.equals(Arrays.asList(10, 20, 30)));
        assertTrue(EMPTY.equals(new HashSet<>()));
        assertEquals(new HashSet<>(Arrays.asList(10, 20, 30)).hashCode(), SET.hashCode());
    }

    @Test
    public void navigatesByInsertionPoints() {
        assertEquals(10, SET.first());
        assertEquals(30, SET.last());
        assertEquals("NoSuchElementException: null", error(EMPTY::first));
        assertEquals("NoSuchElementException: null", error(EMPTY::last));
        assertEquals(Arrays.asList(20, 30, null), Arrays.asList(SET.ceiling(20), SET.ceiling(25), SET.ceiling(31)));
        assertEquals(Arrays.asList(20, 20, null), Arrays.asList(SET.floor(20), SET.floor(25), SET.floor(5)));
        assertEquals(Arrays.asList(30, null), Arrays.asList(SET.higher(20), SET.higher(30)));
        assertEquals(Arrays.asList(10, null), Arrays.asList(SET.lower(20), SET.lower(10)));
        assertThrows(NullPointerException.class, () -> SET.floor(null));
        assertEquals(Arrays.asList(10, 20, 30), list(SET.iterator()));
        assertEquals(Arrays.asList(30, 20, 10), list(SET.descendingIterator()));
        assertEquals("UnsupportedOperationException: null", error(() -> SET.iterator().remove()));
    }

    @Test
    public void subRangesAndViews() {
        assertSame(SET, SET.o(0, 3));
        assertEquals(Arrays.asList(20, 30), list(SET.o(1, 3).iterator()));
        assertSame(EMPTY, SET.o(2, 2));
        assertSame(EMPTY, SET.o(2, 1));
        assertEquals(Arrays.asList(10), list(SET.headSet(20).iterator()));
        assertEquals(Arrays.asList(10, 20), list(SET.headSet(20, true).iterator()));
        assertEquals(Arrays.asList(20, 30), list(SET.tailSet(20).iterator()));
        assertEquals(Arrays.asList(30), list(SET.tailSet(20, false).iterator()));
        assertEquals(Arrays.asList(10, 20), list(SET.subSet(10, 30).iterator()));
        assertEquals("IllegalArgumentException: fromElement 30 is above toElement 10", error(() -> SET.subSet(30, 10)));
        ImmutableSortedSet descending = SET.descendingSet();
        assertEquals(Arrays.asList(30, 20, 10), list(descending.iterator()));
        assertEquals(20, descending.ceiling(25));
        assertSame(s_2.n, descending.descendingSet().comparator());
        assertEquals("UnsupportedOperationException: null", error(SET::pollFirst));
    }

    @Test
    public void reverseOrderingSwapsArguments() {
        Ordering reverse = s_2.n.a();
        assertTrue(reverse.compare(1, 2) > 0);
        assertSame(s_2.n, reverse.a());
        assertEquals(new ReverseOrdering(s_2.n), reverse);
        assertEquals(new ReverseOrdering(s_2.n).hashCode(), reverse.hashCode());
        assertFalse(reverse.equals(s_2.n));
        assertEquals("Ordering.natural().reverse()", reverse.toString());
    }

    @Test
    public void singletonSetHoldsOneElement() {
        SingletonImmutableSet set = new SingletonImmutableSet("FIDO");
        assertTrue(set.contains("FIDO"));
        assertFalse(set.contains("fido"));
        assertEquals(Arrays.asList("FIDO"), set.h());
        Object[] copy = new Object[1];
        assertEquals(1, set.c(copy));
        assertEquals("FIDO", copy[0]);
        assertEquals("[FIDO]", set.toString());
        assertEquals(Collections.singleton("FIDO"), set);
        assertEquals("NullPointerException: at index 0", error(() -> new SingletonImmutableSet(null).h()));
        assertEquals(3, FidoConstants.fidoConfig.kind);
        assertEquals(Boolean.FALSE, FidoConstants.fidoConfig.value);
    }
}
