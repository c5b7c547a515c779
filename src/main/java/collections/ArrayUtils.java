/*
 * Public facade forwarding asList to ArrayUtilsJvm, inheriting ArrayUtilsCommon's members.
 */
package collections;

import java.util.List;

public final class ArrayUtils extends ArrayUtilsCommon {
    public static <T> List<T> asList(T[] backingArray) {
        return ArrayUtilsJvm.asList(backingArray);
    }
}
