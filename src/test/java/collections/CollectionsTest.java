/*
 * Checks ArrayUtils.asList and IterableUtils.single. asList writes through to the array it wraps,
 * refuses to grow and rejects a null array. single returns the sole element of a one-element List
 * or Set, throws NoSuchElementException when there is none and IllegalArgumentException when there
 * are two or more.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class CollectionsTest {
    @Test
    public void asListIsAFixedSizeViewOfTheArray() {
        String[] array = {"a", "b"};
        List<String> list = ArrayUtils.asList(array);
        // Writing through the list changes array[0], which shows the list is a view over the array
        // and not a copy.
        list.set(0, "c");
        assertEquals("c", array[0]);
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
        assertThrows(NullPointerException.class, () -> ArrayUtils.asList(null));
    }

    @Test
    public void singleGivesTheOnlyElementOfAListOrAnyIterable() {
        assertEquals("x", IterableUtils.single(Arrays.asList("x")));
        assertEquals("y", IterableUtils.single(new HashSet<>(Arrays.asList("y"))));
    }

    @Test
    public void singleThrowsWhenEmptyOrMany() {
        assertThrows(NoSuchElementException.class, () -> IterableUtils.single(Arrays.asList()));
        assertThrows(IllegalArgumentException.class, () -> IterableUtils.single(Arrays.asList(1, 2)));
        // HashSet repeats the cases for an Iterable that is not a List, and expects the same two
        // exceptions.
        assertThrows(NoSuchElementException.class, () -> IterableUtils.single(new HashSet<>()));
        assertThrows(IllegalArgumentException.class, () -> IterableUtils.single(new HashSet<>(Arrays.asList(1, 2))));
    }
}
