/*
 * Static helpers that build DynamicObject test records from alternating key/value arguments,
 * optionally add entry rows to them or save them, and parse dates.
 */
package kd.fi.cas.business.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Bank auto-match and rec/pay rule test data made through the host API.
 */
public final class MatchTestData {

    private MatchTestData() {
    }

    /**
     * Creates, fills and saves a record in one step, then returns the same object.
     */
    public static DynamicObject save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, keyValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject addRow(DynamicObject obj, String entry, Object... keyValues) {
        DynamicObject row = obj.getDynamicObjectCollection(entry).addNew();
        set(row, keyValues);
        return row;
    }

    /**
     * Keys sit at even positions with each value right after its key. An odd-length array throws
     * ArrayIndexOutOfBoundsException on the last key, and a non-String key throws
     * ClassCastException.
     */
    public static void set(DynamicObject obj, Object... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * Parses yyyy-MM-dd with a new SimpleDateFormat on each call. A bad string becomes an
     * unchecked IllegalArgumentException that carries the text.
     */
    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
