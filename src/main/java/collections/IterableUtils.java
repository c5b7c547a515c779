package collections;

public final class IterableUtils extends IterableUtilsBase {
    public static <T> T single(Iterable<? extends T> $this$single) {
        return IterableUtilsBase.single($this$single);
    }
}
