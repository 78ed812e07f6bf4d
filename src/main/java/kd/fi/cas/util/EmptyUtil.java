package kd.fi.cas.util;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

/**
 * Empty checks shared by the module: null, blank text, empty collections, maps and arrays,
 * and a zero number (a zero id is no reference, a zero amount is no amount).
 */
public class EmptyUtil {

    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            // Trimmed first, so whitespace-only text counts as empty.
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        if (value instanceof BigDecimal) {
            // signum, not equals, so 0.00 and 0 both count as zero.
            return ((BigDecimal) value).signum() == 0;
        }
        if (value instanceof Number) {
            // Compared as a double, so -0.0 is empty and NaN is not.
            return ((Number) value).doubleValue() == 0;
        }
        return false;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }
}
