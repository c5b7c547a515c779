/*
 * Public facade exposing IterableUtilsBase.single unchanged.
 */
package collections;

public final class IterableUtils extends IterableUtilsBase {
    public static <T> T single(Iterable<? extends T> iterable) {
        return IterableUtilsBase.single(iterable);
    }
}
