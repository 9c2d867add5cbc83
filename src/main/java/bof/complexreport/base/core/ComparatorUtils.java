package bof.complexreport.base.core;

/**
 * Null-safe comparisons.
 */
public final class ComparatorUtils {

    private ComparatorUtils() {
    }

    /** True when both are null or a.equals(b). */
    public static boolean equals(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return a.equals(b);
    }
}
