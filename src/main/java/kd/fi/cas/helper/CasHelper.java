package kd.fi.cas.helper;

import kd.fi.cas.util.EmptyUtil;

/**
 * General helpers of the cash module.
 */
public class CasHelper {

    /**
     * Null, blank text, empty collections, maps and arrays and a zero number are empty. A Boolean
     * is a value, so FALSE is not empty.
     */
    public static boolean isEmpty(Object value) {
        if (value instanceof Boolean) {
            return false;
        }
        return EmptyUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }
}
