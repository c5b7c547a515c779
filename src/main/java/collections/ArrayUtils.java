package collections;

import java.util.List;

public final class ArrayUtils extends ArrayUtilsCommon {
    public static <T> List<T> asList(T[] $this$asList) {
        return ArrayUtilsJvm.asList($this$asList);
    }
}
