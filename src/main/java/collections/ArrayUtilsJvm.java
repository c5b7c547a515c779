/*
 * Wraps JvmArrays.asList with null checks: the array argument must be non-null, and a null result
 * is rejected before returning.
 */
package collections;

import checks.NullChecks;

import java.util.List;

class ArrayUtilsJvm extends ArrayUtilsBase {
    public static <T> List<T> asList(T[] backingArray) {
        NullChecks.checkNotNullParameter(backingArray, "$receiver");
        List<T> asList = JvmArrays.asList(backingArray);
        NullChecks.checkNotNullExpressionValue(asList, "ArraysUtilJVM.asList(this)");
        return asList;
    }
}
