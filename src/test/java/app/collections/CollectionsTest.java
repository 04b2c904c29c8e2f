/*
 * Unit-tests two helpers: Casts.cast hands back its argument itself, typed by a witness instance,
 * and ListBackedSet keeps the Set equality and hash contracts whatever the order of its list.
 */
package app.collections;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

public class CollectionsTest {
    @Test
    public void castGivesTheSameObjectAsTheWitnessType() {
        Object text = "text";
        String cast = Casts.cast(text, new Casts<String>());
        assertSame(text, cast);
    }

    @Test
    public void aListBackedSetComparesAsASet() {
        ListBackedSet<String> set = new ListBackedSet<>(Arrays.asList("a", "b"));
        // The order differs from the list's, yet equals holds and the hash codes match, because a
        // set's hash is the sum of its elements' hashes.
        assertEquals(new HashSet<>(Arrays.asList("b", "a")), set);
        assertEquals(new HashSet<>(Arrays.asList("b", "a")).hashCode(), set.hashCode());
        assertNotEquals(new HashSet<>(Arrays.asList("a", "c")), set);
    }
}
