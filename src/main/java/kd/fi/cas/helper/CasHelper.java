package kd.fi.cas.helper;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * General helpers of the cash module.
 */
public class CasHelper {

    /**
     * Length of the short bank check flag field (bankcheckflag); the full flag is kept in
     * bankcheckflag_tag.
     */
    private static final int BANKCHECKFLAG_LENGTH = 50;

    /**
     * Null, blank text, a zero number (no id) and an empty collection, map or array are empty;
     * Boolean.FALSE is a value.
     */
    public static boolean isEmpty(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().isEmpty();
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() == 0;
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
        return false;
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Cuts the bank check flag to the length of the short bankcheckflag field.
     */
    public static String subFlag(String flag) {
        if (flag == null || flag.length() <= BANKCHECKFLAG_LENGTH) {
            return flag;
        }
        return flag.substring(0, BANKCHECKFLAG_LENGTH);
    }

    /**
     * The text of a (multi-language) property in the current language; null for no object.
     */
    public static String getLocalValue(DynamicObject obj, String prop) {
        if (obj == null) {
            return null;
        }
        return obj.getString(prop);
    }
}
