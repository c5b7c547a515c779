/*
 * Returns the only element of an iterable and throws when it has none or more than one.
 */
package collections;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class IterableUtilsBase {
    static <T> T single(Iterable<? extends T> iterable) {
        // Lists are checked by size, so no elements are read. For example, a list of size 2 throws
        // at once. A single null element is returned as null.
        if (iterable instanceof List) {
            List<? extends T> list = (List<? extends T>) iterable;
            if (list.isEmpty()) {
                throw new NoSuchElementException("List is empty.");
            }
            if (list.size() > 1) {
                throw new IllegalArgumentException("List has more than one element.");
            }
            return list.get(0);
        }
        // Other iterables are read at most two steps: next() for the element, then hasNext() to
        // detect a second.
        Iterator<? extends T> iterator = iterable.iterator();
        if (!iterator.hasNext()) {
            throw new NoSuchElementException("Collection is empty.");
        }
        T single = iterator.next();
        if (iterator.hasNext()) {
            throw new IllegalArgumentException("Collection has more than one element.");
        }
        return single;
    }
}
