package kd.fi.cas.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads accounting periods (bd_period).
 */
public class PeriodHelper {

    private static final String PERIOD_FIELDS = "id,number,periodyear,periodnumber,begindate,enddate,isadjustperiod,periodtype.id";

    /**
     * The period, or null when there is none with this id.
     */
    public static DynamicObject getPeriodById(Long id) {
        return QueryServiceHelper.queryOne("bd_period", PERIOD_FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }
}
