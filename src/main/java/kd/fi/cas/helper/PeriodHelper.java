package kd.fi.cas.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;

/**
 * Accounting periods (bd_period). A period row has id, number, periodyear, periodnumber,
 * begindate, enddate, isadjustperiod and periodtype.id.
 * <p>An org's period type is the type of the period on its cash init bill (cas_cashmgtinit
 * currentperiod); an org with none takes the type of its reconciliation period (cas_rec_edc
 * recperiod).
 */
public class PeriodHelper {

    private static final String PERIOD = "bd_period";

    /**
     * getPeriodByIds and getBatchPeriodTypeId read id and periodtype.id from this list, so both
     * fields must stay in it.
     */
    private static final String FIELDS = "id, number, periodyear, periodnumber, begindate, enddate, isadjustperiod, periodtype.id";

    public static DynamicObject getPeriodById(Long id) {
        return QueryServiceHelper.queryOne(PERIOD, FIELDS, new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Ids with no period are left out, so the array can be shorter than the set.
     */
    public static DynamicObject[] getPeriodByIds(Set<Long> ids) {
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, FIELDS, new QFilter[]{new QFilter("id", "in", ids)});
        return periods.toArray(new DynamicObject[0]);
    }

    /**
     * The period after this one in the same period type, by year and then number; null after the
     * last one.
     */
    public static DynamicObject getNextPeriod(Long id) {
        DynamicObject period = getPeriodById(id);
        if (period == null) {
            return null;
        }
        // The rows are sorted by year and then number, so the first row past the given period is
        // the next one. Adjustment periods are not filtered here, so one of them can come next.
        DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, FIELDS,
                new QFilter[]{new QFilter("periodtype.id", "=", period.getLong("periodtype.id"))}, "periodyear, periodnumber");
        int year = period.getInt("periodyear");
        int number = period.getInt("periodnumber");
        for (DynamicObject next : periods) {
            int nextYear = next.getInt("periodyear");
            // The comparison is strict, so the period itself and earlier ones are skipped. For
            // example, year 2024 number 12 moves on to year 2025 number 1.
            if (nextYear > year || (nextYear == year && next.getInt("periodnumber") > number)) {
                return next;
            }
        }
        return null;
    }

    /**
     * Whether period1 begins after period2.
     */
    public static boolean after(DynamicObject period1, DynamicObject period2) {
        // Only begin dates are compared. Two periods with the same begin date give false for both
        // after and before.
        return period1.getDate("begindate").getTime() > period2.getDate("begindate").getTime();
    }

    /**
     * Whether period1 begins before period2.
     */
    public static boolean before(DynamicObject period1, DynamicObject period2) {
        return period1.getDate("begindate").getTime() < period2.getDate("begindate").getTime();
    }

    public static DynamicObject getPeriodByYearAndNumber(Long periodTypeId, int year, int number) {
        // Adjustment periods are excluded, so only the regular period with that year and number is
        // returned.
        return QueryServiceHelper.queryOne(PERIOD, FIELDS, new QFilter[]{new QFilter("periodtype.id", "=", periodTypeId),
                new QFilter("periodyear", "=", year), new QFilter("periodnumber", "=", number), new QFilter("isadjustperiod", "=", "0")});
    }

    /**
     * For each org, the period of its period type that holds the date (adjustment periods left
     * out); null for an org with no period type or no such period.
     */
    public static Map<Long, DynamicObject> getPeriodByOrgsDate(List<Long> orgIds, Date date) {
        Map<Long, DynamicObject> result = new HashMap<>(orgIds.size());
        Map<Long, Long> periodTypes = getBatchPeriodTypeId(orgIds);
        Map<Long, DynamicObject> typePeriods = new HashMap<>(periodTypes.size());
        // Without any period type there is nothing to look up, so the query is skipped and every
        // org maps to null.
        if (!periodTypes.isEmpty()) {
            // begindate is compared with the full date, and enddate with the truncated date. A
            // time late on the last day still falls in that period.
            DynamicObjectCollection periods = QueryServiceHelper.query(PERIOD, FIELDS, new QFilter[]{
                    new QFilter("periodtype.id", "in", new HashSet<>(periodTypes.values())),
                    new QFilter("begindate", "<=", date),
                    new QFilter("enddate", ">=", DateUtils.truncateDate(date)),
                    new QFilter("isadjustperiod", "=", "0")});
            // Each type keeps one period; when several rows of a type hold the date, the last one
            // read wins. Orgs that share a type share the same object.
            for (DynamicObject period : periods) {
                typePeriods.put(period.getLong("periodtype.id"), period);
            }
        }
        for (Long orgId : orgIds) {
            Long periodTypeId = periodTypes.get(orgId);
            result.put(orgId, periodTypeId == null ? null : typePeriods.get(periodTypeId));
        }
        return result;
    }

    /**
     * Org id to the id of its period type; orgs with none are left out.
     */
    public static Map<Long, Long> getBatchPeriodTypeId(List<Long> orgIds) {
        Map<Long, Long> orgPeriods = new HashMap<>(orgIds.size());
        // The cash init bill is read first. Only orgs that got no period from it are then looked
        // up on the reconciliation record.
        putOrgPeriods(orgPeriods, "cas_cashmgtinit", "org, currentperiod", orgIds);
        List<Long> rest = new ArrayList<>(orgIds);
        rest.removeAll(orgPeriods.keySet());
        if (!rest.isEmpty()) {
            putOrgPeriods(orgPeriods, "cas_rec_edc", "org, recperiod", rest);
        }
        Map<Long, Long> result = new HashMap<>(orgPeriods.size());
        if (orgPeriods.isEmpty()) {
            return result;
        }
        Map<Long, Long> periodTypes = new HashMap<>(orgPeriods.size());
        for (DynamicObject period : getPeriodByIds(new HashSet<>(orgPeriods.values()))) {
            periodTypes.put(period.getLong("id"), period.getLong("periodtype.id"));
        }
        for (Map.Entry<Long, Long> orgPeriod : orgPeriods.entrySet()) {
            Long periodTypeId = periodTypes.get(orgPeriod.getValue());
            // An org is left out when its period is not found or has no period type (0).
            if (periodTypeId != null && periodTypeId != 0L) {
                result.put(orgPeriod.getKey(), periodTypeId);
            }
        }
        return result;
    }

    private static void putOrgPeriods(Map<Long, Long> orgPeriods, String entity, String fields, List<Long> orgIds) {
        // The period field is the second name in fields, e.g. "org, recperiod" gives "recperiod".
        // fields must therefore list org first.
        String periodField = fields.substring(fields.indexOf(',') + 1).trim();
        DynamicObjectCollection rows = QueryServiceHelper.query(entity, fields, new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject row : rows) {
            long periodId = row.getLong(periodField);
            // A row without a period (0) is skipped, so the org can still fall back to the next
            // entity. putIfAbsent keeps the first row per org.
            if (periodId != 0L) {
                orgPeriods.putIfAbsent(row.getLong("org"), periodId);
            }
        }
    }
}
