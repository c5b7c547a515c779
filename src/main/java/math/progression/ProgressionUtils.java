/*
 * Computes the last element an arithmetic progression reaches going from start toward end by step.
 */
package math.progression;

public final class ProgressionUtils {
    private static final int differenceModulo(int a, int b, int c) {
        return positiveMod(positiveMod(a, c) - positiveMod(b, c), c);
    }

    /**
     * Example: start 1, end 9, step 3 gives 9 - ((0 - 1) mod 3) = 9 - 2 = 7; an empty range
     * returns end, and a zero step throws.
     */
    public static final int getProgressionLastElement(int start, int end, int step) {
        if (step > 0) {
            return start >= end ? end : end - differenceModulo(end, start, step);
        } else if (step < 0) {
            return start <= end ? end : end + differenceModulo(start, end, -step);
        } else {
            throw new IllegalArgumentException("Step is zero.");
        }
    }

    /**
     * Java's % keeps the dividend's sign, so adding b maps -1 mod 3 to 2.
     */
    private static final int positiveMod(int a, int b) {
        int mod = a % b;
        return mod >= 0 ? mod : mod + b;
    }
}
