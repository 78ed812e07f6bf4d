package kd.fi.cas.business;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Data of the journal, agent-pay, receipt, unaudit and pay-schedule tests, stored through the host API.
 */
public class AreaFData {

    public static Date date(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static BigDecimal amt(String value) {
        return new BigDecimal(value);
    }

    /** A new object of the entity with the given property/value pairs, not saved. */
    public static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return obj;
    }

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = obj(entity, values);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** An entry row of the bill with the given property/value pairs. */
    public static DynamicObject row(DynamicObject bill, String entry, Object... values) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        return row;
    }

    public static void param(DynamicObject org, String key, Object value) {
        save("bos_appparameter", "appid", "cas", "org", org.getPkValue(), "paramkey", key, "paramvalue", value);
    }

    /**
     * An org whose cash system is initialised (or not) in the month period of 2024-05, with the periods of
     * 2024-04, 2024-05 and 2024-06 of one period type.
     */
    public static DynamicObject org(String name, boolean initFinished) {
        DynamicObject org = save("bos_org", "name", name);
        DynamicObject periodType = save("bd_periodtype", "name", name);
        save("bd_period", "periodtype", periodType, "number", "202404", "begindate", date("2024-04-01"), "enddate", date("2024-04-30"), "isadjustperiod", false);
        DynamicObject may = save("bd_period", "periodtype", periodType, "number", "202405", "begindate", date("2024-05-01"), "enddate", date("2024-05-31"), "isadjustperiod", false);
        save("bd_period", "periodtype", periodType, "number", "202406", "begindate", date("2024-06-01"), "enddate", date("2024-06-30"), "isadjustperiod", false);
        save("cas_cashmgtinit", "org", org, "isfinishinit", initFinished, "startperiod", may, "currentperiod", may);
        return org;
    }
}
