/*
 * Checks the line-fitting class on exact, scattered and outlier-laden rows, for both positive and
 * negative observed values. The outliers helper builds the shared data, and fits are read back
 * from the result map under the keys k, b and r2.
 */
package icu.zhhll.linear;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LinearsTest {
    /** y = 2x + 1 for x = 10..19, with a large outlier at x = 14 and one at x = 17 that only shows after the first is gone. */
    private static double[][] outliers(double sign) {
        double[][] rows = new double[10][];
        for (int i = 0; i < rows.length; i++) {
            double x = 10 + i;
            // The line itself would give 29 at x = 14 and 35 at x = 17, so these rows are off by
            // 16 and 5; sign flips every y to mirror the data below the axis.
            rows[i] = new double[]{x, sign * (x == 14 ? 45 : x == 17 ? 40 : 2 * x + 1)};
        }
        return rows;
    }

    private static void assertLine(double k, double b, Map<String, BigDecimal> fit) {
        assertEquals(k, fit.get("k").doubleValue(), 1e-9);
        assertEquals(b, fit.get("b").doubleValue(), 1e-9);
    }

    @Test
    void fitsLineAndNeedsThreeRows() {
        Map<String, BigDecimal> fit = new Linears(new double[][]{{1, 3}, {2, 5}, {3, 7}, {4, 9}}).linearFit();
        assertLine(2, 1, fit);
        assertEquals(1, fit.get("r2").doubleValue(), 1e-9);
        // Two rows must already fail at construction, so three is the smallest accepted input.
        assertThrows(RuntimeException.class, () -> new Linears(new double[][]{{1, 3}, {2, 5}}));
    }

    @Test
    void printsLinearExpressionOrRefusesNonLinearRows() {
        Linears linears = new Linears(new double[][]{{1, 3}, {2, 5}, {3, 7}});
        assertTrue(linears.isLinear());
        // The intercept is printed before the slope.
        assertEquals("f(x) = 1.0 + 2.0x", linears.linerExp());
        // y alternates 1, 5, 1, 5, so no line explains it.
        Linears scattered = new Linears(new double[][]{{1, 1}, {2, 5}, {3, 1}, {4, 5}});
        assertFalse(scattered.isLinear());
        assertEquals("没有线性关系", assertThrows(RuntimeException.class, scattered::linerExp).getMessage());
    }

    @Test
    void findsDeviatingRows() {
        assertArrayEquals(new double[][]{{14, 45}}, new Linears(outliers(1)).deviatePoint(0.1));
        assertNull(new Linears(new double[][]{{1, 3}, {2, 5}, {3, 7}}).deviatePoint(0.1));
    }

    @Test
    void refitsWithoutDeviatingRowsOnceOrRepeatedly() {
        Map<String, BigDecimal> once = new Linears(outliers(1)).offDeviatePoint(0.1);
        // With only the x = 14 row removed, the x = 17 row still pulls the slope above 2; the
        // repeated variant on the next line drops that row too and recovers y = 2x + 1 exactly.
        assertEquals(2.1486, once.get("k").doubleValue(), 1e-4);
        assertLine(2, 1, new Linears(outliers(1)).offDeviatePoint(0.1, true));
        Linears three = new Linears(new double[][]{{1, 2}, {2, 4}, {3, 20}});
        // Although (3, 20) lies far off the line through the first two rows, the refit at 0.3 must
        // equal the plain fit.
        assertEquals(three.linearFit(), three.offDeviatePoint(0.3));
    }

    @Test
    void negativeObservedValues() {
        // -11.5 is only half a unit from the -11 the line gives, which must not count as deviating
        // at 0.1.
        assertNull(new Linears(new double[][]{{1, -3}, {2, -5}, {3, -7}, {4, -9}, {5, -11.5}}).deviatePoint(0.1));
        Linears linears = new Linears(outliers(-1));
        assertArrayEquals(new double[][]{{14, -45}}, linears.deviatePoint(0.1));
        assertLine(-2, -1, linears.offDeviatePoint(0.1, true));
    }
}
