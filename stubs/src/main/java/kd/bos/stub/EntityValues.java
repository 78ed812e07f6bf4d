// Stands in for the host platform: how the entity store reads and compares property values
// (ids across Long/Integer/BigDecimal/String forms, booleans against "1"/"0", references by their id).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algo.Values;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/** Each reading takes the plain value (see {@link #plain}) and converts it as {@link Values} does. */
public final class EntityValues {

    private EntityValues() {
    }

    /** A reference gives its id; a multi-language text its value; other values stay as they are. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return plain(((DynamicObject) v).getPkValue());
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static String toStr(Object v) {
        return Values.toStr(plain(v));
    }

    public static Long toLong(Object v) {
        return Values.toLong(plain(v));
    }

    public static boolean toBool(Object v) {
        return Boolean.TRUE.equals(Values.toBoolean(plain(v)));
    }

    public static BigDecimal toDecimal(Object v) {
        return Values.toBigDecimal(plain(v));
    }

    public static Date toDate(Object v) {
        return Values.toDate(plain(v));
    }

    /** An empty reference: null, a zero id or a blank text. */
    public static boolean isEmptyId(Object v) {
        v = plain(v);
        if (v == null) {
            return true;
        }
        if (v instanceof Number) {
            return toDecimal(v).signum() == 0;
        }
        String s = v.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** What a property never set reads as in a comparison: its default (0, blank, false, no reference). */
    public static boolean isDefaultValue(Object v) {
        v = plain(v);
        if (v == null) {
            return true;
        }
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        return isEmptyId(v);
    }

    /** Compares the plain values as {@link Values#compare} does; null if one side is null or they cannot be compared. */
    public static Integer compare(Object a, Object b) {
        return Values.compare(plain(a), plain(b));
    }

    public static boolean same(Object a, Object b) {
        if (plain(a) == null || plain(b) == null) {
            return plain(a) == null && plain(b) == null;
        }
        Integer c = compare(a, b);
        return c != null && c == 0;
    }
}
