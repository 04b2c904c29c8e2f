/*
 * Rounds doubles in decimal; BigDecimal.valueOf starts from the double's shortest text, so
 * round(2.675, 2) gives 2.68.
 */
package ra;

public class MathUtils {
    /**
     * The value rounded half up to the number of decimals.
     */
    public static double round(double value, int decimals) {
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
