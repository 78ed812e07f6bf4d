package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Reads and fills reference fields of bills whether the field holds the referenced object or a
 * bare id.
 */
public class DynamicObjectHelper {

    /**
     * The pk of the referenced object in the field; 0 when the field is empty.
     */
    public static Long getPk(DynamicObject obj, String refProp) {
        if (obj == null) {
            // A null object also gives 0, so a caller cannot tell a missing object from an empty
            // field.
            return 0L;
        }
        return toPk(obj.get(refProp));
    }

    /**
     * Sets the value only when the field is empty; a reference field takes the referenced object
     * or its bare pk.
     */
    public static void setValueIfAbsent(DynamicObject obj, String prop, Object value) {
        // A zero number or blank text counts as empty and is overwritten, but FALSE is kept.
        if (!CasHelper.isEmpty(obj.get(prop))) {
            return;
        }
        obj.set(prop, value);
    }

    private static Long toPk(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            // A text id is trimmed and parsed; non-numeric text throws NumberFormatException.
            return Long.valueOf(((String) value).trim());
        }
        return 0L;
    }
}
