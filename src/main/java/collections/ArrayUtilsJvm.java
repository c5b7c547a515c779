package collections;

import checks.NullChecks;

import java.util.List;

class ArrayUtilsJvm extends ArrayUtilsBase {
    public static <T> List<T> asList(T[] $this$asList) {
        NullChecks.checkNotNullParameter($this$asList, "$receiver");
        List<T> asList = JvmArrays.asList($this$asList);
        NullChecks.checkNotNullExpressionValue(asList, "ArraysUtilJVM.asList(this)");
        return asList;
    }
}
