/*
 * Builds, stores and reads test business objects through the host service helpers: obj and set
 * fill a new object from name/value pairs, save stores it, row adds an entry row to a bill, and
 * load and count read data back. org chains the saves an initialised cash org needs into one call.
 */
package kd.fi.cas.business;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Assertions;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data of the journal, agent-pay, receipt, unaudit and pay-schedule tests, stored through the host API.
 */
public class BillTestData {

    public static Date date(String text) {
        try {
            // Parses to midnight of the day in the default time zone, e.g. "2024-05-01" gives the
            // start of 1 May.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    public static void assertAmt(String expected, BigDecimal actual) {
        // Both sides drop trailing zeros, so a scale difference does not fail: "10" and 10.00 both
        // become 1E+1.
        Assertions.assertEquals(amt(expected).stripTrailingZeros(), actual.stripTrailingZeros());
    }

    public static DynamicObject load(String entity, Object pk) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** How many stored objects of the entity have the value in the field. */
    public static int count(String entity, String field, Object value) {
        // Only the id column is read because just the row count is used; a null value builds no
        // filter at all rather than one on null.
        return QueryServiceHelper.query(entity, "id", value == null ? null : new QFilter[]{new QFilter(field, "=", value)}).size();
    }

    /** A new object of the entity with the given property/value pairs (later pairs win), not saved. */
    public static DynamicObject obj(String entity, Object... values) {
        return set(BusinessDataServiceHelper.newDynamicObject(entity), values);
    }

    public static DynamicObject set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            // Pairs alternate name then value; an odd count fails on values[i + 1] and a
            // non-String name fails the cast.
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = obj(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        // The row is added to the bill in memory only; the caller still has to save the bill.
        return set(bill.getDynamicObjectCollection(entry).addNew(), values);
    }

    public static void param(DynamicObject org, String key, Object value) {
        save("bos_appparameter", "appid", "cas", "viewtype", "08", "orgid", org.getPkValue(), "paramkey", key, "paramvalue", value);
    }

    /** An org whose cash system is initialised (or not), in its period 2024-05. */
    public static DynamicObject org(String name, boolean initFinished) {
        DynamicObject org = save("bos_org", "name", name);
        // Each org gets its own period type, named after it, and its single May 2024 period is
        // both start and current period of the init bill below.
        DynamicObject periodType = save("bd_periodtype", "name", name);
        DynamicObject may = save("bd_period", "periodtype", periodType, "number", "202405", "begindate", date("2024-05-01"), "enddate", date("2024-05-31"), "isadjustperiod", false);
        save("cas_cashmgtinit", "org", org, "isfinishinit", initFinished, "startperiod", may, "currentperiod", may);
        return org;
    }
}
