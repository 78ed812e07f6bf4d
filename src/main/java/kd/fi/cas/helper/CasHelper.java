package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.cas.util.EmptyUtil;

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
     * Null, blank text, empty collections, maps and arrays and a zero number are empty. A Boolean
     * is a value, so FALSE is not empty.
     */
    public static boolean isEmpty(Object value) {
        // Checked first, so a Boolean never reaches EmptyUtil.
        if (value instanceof Boolean) {
            return false;
        }
        return EmptyUtil.isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /**
     * Cuts the bank check flag to the length of the short bankcheckflag field.
     */
    public static String subFlag(String flag) {
        // A null flag is returned as null; e.g. a flag of 60 characters keeps its first 50.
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
        // Returns the locale string's value in the current language.
        return obj.getLocaleString(prop).getLocaleValue();
    }
}
