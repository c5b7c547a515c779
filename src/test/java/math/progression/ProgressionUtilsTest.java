/*
 * Checks the last element a stepped progression reaches for rising and falling steps, and that
 * step 0 throws IllegalArgumentException.
 */
package math.progression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class ProgressionUtilsTest {
    @Test
    public void lastElementUpAndDown() {
        assertEquals(9, ProgressionUtils.getProgressionLastElement(1, 10, 2));
        assertEquals(-8, ProgressionUtils.getProgressionLastElement(-2, -9, -3));
        // Start 5 is already past end 3 with a positive step, which gives the end itself.
        assertEquals(3, ProgressionUtils.getProgressionLastElement(5, 3, 1));
    }

    @Test
    public void zeroStepIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> ProgressionUtils.getProgressionLastElement(0, 5, 0));
    }
}
