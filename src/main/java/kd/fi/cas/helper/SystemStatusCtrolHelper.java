package kd.fi.cas.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * The cash system's status of an org, kept on its cash init bill (cas_cashmgtinit): whether the
 * init is finished, the period the system starts in (startperiod) and the current period
 * (currentperiod).
 */
public class SystemStatusCtrolHelper {

    /**
     * For each org, whether its cash init is finished; an org without an init bill is not.
     */
    public static Map<Long, Boolean> isInitEnable(Set<Long> orgIds) {
        Map<Long, Boolean> inits = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Every requested org starts as false, so an org without an init bill still has an
            // entry.
            inits.put(orgId, Boolean.FALSE);
        }
        for (DynamicObject status : getCurrentPeriod(orgIds).values()) {
            // An init bill overwrites the default with its isfinishinit value.
            inits.put(DynamicObjectHelper.getPk(status, "org"), status.getBoolean("isfinishinit"));
        }
        return inits;
    }

    /**
     * The status record (currentperiod, startperiod) of each org that has one.
     */
    public static Map<Long, DynamicObject> getCurrentPeriod(Set<Long> orgIds) {
        Map<Long, DynamicObject> statuses = new HashMap<>(orgIds.size());
        // An empty set returns an empty map without querying.
        if (orgIds.isEmpty()) {
            return statuses;
        }
        DynamicObject[] inits = BusinessDataServiceHelper.load("cas_cashmgtinit", "org,isfinishinit,currentperiod,startperiod",
                new QFilter[]{new QFilter("org", "in", orgIds)});
        for (DynamicObject init : inits) {
            // One status per org; when several init bills name the same org, the last one loaded
            // wins.
            statuses.put(DynamicObjectHelper.getPk(init, "org"), init);
        }
        return statuses;
    }

    /**
     * The org's current period (its start period while no current period is set), or null when
     * the org has none.
     */
    public static DynamicObject getCurrentPeriod(Long orgId) {
        DynamicObject status = getCurrentPeriod(Collections.singleton(orgId)).get(orgId);
        if (status == null) {
            return null;
        }
        Long periodId = DynamicObjectHelper.getPk(status, "currentperiod");
        // An empty current period falls back to the start period. When both are empty, the result
        // is null.
        if (CasHelper.isEmpty(periodId)) {
            periodId = DynamicObjectHelper.getPk(status, "startperiod");
        }
        return CasHelper.isEmpty(periodId) ? null : PeriodHelper.getPeriodById(periodId);
    }

    public static String getNotInitMsg(Long orgId) {
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org", "name");
        // When the org cannot be loaded, its id as text stands in for the name.
        return getNotInitMsg(org == null ? String.valueOf(orgId) : CasHelper.getLocalValue(org, "name"));
    }

    public static String getNotInitMsg(String orgName) {
        // The text is looked up by key so it can follow the user's language, and %s takes the org
        // name.
        return String.format(ResManager.loadKDString("组织“%s”的出纳系统尚未完成初始化，不能进行当前操作。",
                "SystemStatusCtrolHelper_0", "fi-cas-business"), orgName);
    }
}
