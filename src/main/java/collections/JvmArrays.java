/*
 * Wraps an array as a fixed-size List backed by that same array, through Arrays.asList.
 */
package collections;

import java.util.Arrays;
import java.util.List;

class JvmArrays {
    static <T> List<T> asList(T[] array) {
        return Arrays.asList(array);
    }
}
