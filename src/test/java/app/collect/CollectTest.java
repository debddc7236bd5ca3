/*
 * Exercises an immutable sorted set of three integers and an empty one, both under the natural
 * ordering. It checks membership, equality against other sets, navigation, descending views and
 * index-range subsets. It then checks the reversed ordering, a one-element set and a constant
 * config object. No test changes the two shared static sets; the one remove attempt must throw, so
 * the order the tests run in does not matter.
 */
package app.collect;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

import java.util.*;
import org.junit.Test;

public class CollectTest {
    /**
     * Built from a backing array with an explicit length of 3, so all three elements are live;
     * positions 0 to 2 are what getSubSet indexes below.
     */
    static final RegularImmutableSortedSet SET = new RegularImmutableSortedSet(ImmutableList.asImmutableList(new Object[] {10, 20, 30}, 3), NaturalOrdering.INSTANCE);
    static final RegularImmutableSortedSet EMPTY = ImmutableSortedSet.emptySet(NaturalOrdering.INSTANCE);

    /**
     * Builds a TreeSet with the given comparator, where null means natural ordering, so sorted
     * sets in any order can be passed to containsAll and equals.
     */
    static TreeSet<Object> sorted(Comparator<Object> comparator, Object... elements) {
        TreeSet<Object> set = new TreeSet<>(comparator);
        set.addAll(asList(elements));
        return set;
    }

    @Test
    public void containsAndEquals() {
        // contains answers false for null and for a String instead of letting a comparison against
        // Integer fail.
        assertEquals(asList(true, false, false, false), asList(SET.contains(20), SET.contains(25), SET.contains(null), SET.contains("20")));
        assertTrue(SET.containsAll(sorted(null, 10, 30)) && SET.containsAll(asList(30, 10)));
        for (Collection<?> missing : asList(sorted(null, 10, 25), sorted(null, 30, 40), sorted(null, "a", "b"))) {
            assertFalse(SET.containsAll(missing));
        }
        assertFalse(EMPTY.containsAll(sorted(null, 1, 2)));
        // Equality ignores the other set's comparator: a reverse-ordered TreeSet with the same
        // elements still counts as equal.
        assertTrue(SET.equals(sorted(null, 30, 20, 10)) && SET.equals(sorted(Collections.reverseOrder(), 10, 20, 30)) && EMPTY.equals(new HashSet<>()));
        // A List with the same elements is not equal, because set equality requires the other
        // object to be a Set.
        for (Object other : asList(sorted(null, 10, 20, 31), new HashSet<>(asList(10, 20)), asList(10, 20, 30))) {
            assertNotEquals(SET, other);
        }
    }

    @Test
    public void navigatesAndViews() {
        assertEquals(asList(10, 30), asList(SET.first(), SET.last()));
        assertThrows(NoSuchElementException.class, EMPTY::last);
        assertEquals(asList(20, 30, null, 20, null, 30, null, 10, null), asList(SET.ceiling(20), SET.ceiling(25), SET.ceiling(31),
                SET.floor(25), SET.floor(5), SET.higher(20), SET.higher(30), SET.lower(20), SET.lower(10)));
        Iterator down = SET.descendingIterator();
        assertEquals(asList(30, 20, 10, false), asList(down.next(), down.next(), down.next(), down.hasNext()));
        assertThrows(UnsupportedOperationException.class, () -> SET.iterator().remove());
        // getSubSet takes index bounds from inclusive to exclusive: the full range 0..3 returns
        // the same instance, and an empty range such as 2..1 returns the shared EMPTY instance.
        assertTrue(SET.getSubSet(0, 3) == SET && SET.getSubSet(2, 1) == EMPTY);
        // headSet(20) excludes 20 by default, giving [10], while headSet(20, true) includes it;
        // subSet(10, 30) includes its low end and excludes its high end, giving [10, 20].
        assertEquals("[20, 30] [10] [10, 20] [30] [10, 20]", SET.getSubSet(1, 3) + " " + SET.headSet(20) + " " + SET.headSet(20, true)
                + " " + SET.tailSet(20, false) + " " + SET.subSet(10, 30));
        // A lower bound above the upper bound is rejected.
        assertThrows(IllegalArgumentException.class, () -> SET.subSet(30, 10));
        // The descending view reverses navigation too: ceiling(25) there finds 20, the first
        // element at or after 25 in descending order.
        ImmutableSortedSet descending = SET.descendingSet();
        assertEquals("[30, 20, 10] 20", descending + " " + descending.ceiling(25));
        // Reversing twice gives back the natural ordering instance itself.
        assertSame(NaturalOrdering.INSTANCE, descending.descendingSet().comparator());
    }

    @Test
    public void reverseOrderingSingletonAndFido() {
        Ordering reverse = NaturalOrdering.INSTANCE.reverse();
        assertTrue(reverse.compare(1, 2) > 0);
        assertSame(NaturalOrdering.INSTANCE, reverse.reverse());
        ReverseOrdering twin = new ReverseOrdering(NaturalOrdering.INSTANCE);
        assertEquals(asList(twin, twin.hashCode()), asList(reverse, reverse.hashCode()));
        assertEquals("Ordering.natural().reverse()", reverse.toString());
        SingletonImmutableSet set = new SingletonImmutableSet("FIDO");
        Object[] copy = new Object[1];
        assertEquals(asList(true, false, 1, "FIDO", "[FIDO]", asList("FIDO")),
                asList(set.contains("FIDO"), set.contains("fido"), set.copyIntoArray(copy), copy[0], set.toString(), set.asList()));
        assertEquals("at index 0", assertThrows(NullPointerException.class, () -> new SingletonImmutableSet(null).asList()).getMessage());
        assertEquals(asList(3, false), asList(FidoConstants.fidoConfig.kind, FidoConstants.fidoConfig.value));
    }
}
