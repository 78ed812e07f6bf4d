package kd.fi.cas.business.balancemodel.up;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.helper.PeriodHelper;

/**
 * 历史余额升级到余额模型：after the upgrade scripts have made the new balance tables, moves the old
 * balances of each org into them, for the cash ("1") and bank journal ("2") balances of the orgs
 * whose cash init is finished (starting at the init bill's period), and for the statement balance
 * ("3") of the orgs whose statement init is finished (starting at its init period).
 */
public class HisBalanceModelUpService implements IUpgradeService {

    private static final Log log = LogFactory.getLog(HisBalanceModelUpService.class);

    /**
     * The types run in this order. An exception in one stops the types after it, since the catch
     * is outside the loop.
     */
    private static final String[] TYPES = {"1", "2", "3"};

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String version, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder info = new StringBuilder();
        try {
            BalanceModelUpService upService = new BalanceModelUpService();
            for (String type : TYPES) {
                Map<Long, DynamicObject> orgPeriods = getOrgPeriods(type);
                // A copy of the key set is passed, so doUpgrade can change the ids without
                // altering orgPeriods.
                upService.doUpgrade(type, new HashSet<>(orgPeriods.keySet()), orgPeriods);
                // The count is the number of orgs that have a start period. Inits dropped in
                // getOrgPeriods are not counted.
                info.append(String.format(ResManager.loadKDString("余额类型%1$s：%2$s个组织已升级。", "HisBalanceModelUpService_0", "fi-cas-business",
                        new Object[0]), type, orgPeriods.size()));
            }
            result.setSuccess(true);
            result.setLog(info.toString());
        } catch (Exception e) {
            log.error("余额模型升级失败：", e);
            result.setSuccess(false);
            // On failure, the log still holds the lines of the types finished before the
            // exception.
            result.setErrorInfo(e.getMessage());
            result.setLog(info.toString());
        }
        return result;
    }

    /**
     * Org to the earliest start period of its finished inits of the type's init form.
     */
    private Map<Long, DynamicObject> getOrgPeriods(String type) {
        // Only type 3 reads cas_rec_init and initperiod. Types 1 and 2 both read cas_cashmgtinit
        // and currentperiod, so they get the same orgs and periods.
        boolean state = "3".equals(type);
        String periodField = state ? "initperiod" : "currentperiod";
        DynamicObjectCollection inits = QueryServiceHelper.query(state ? "cas_rec_init" : "cas_cashmgtinit", "org, " + periodField,
                new QFilter[]{new QFilter("isfinishinit", "=", "1")});
        Set<Long> periodIds = new HashSet<>(16);
        inits.forEach(init -> periodIds.add(init.getLong(periodField)));
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        // With no finished init, no period lookup is made and the result is empty.
        if (!periodIds.isEmpty()) {
            for (DynamicObject period : PeriodHelper.getPeriodByIds(periodIds)) {
                periods.put(period.getLong("id"), period);
            }
        }
        Map<Long, DynamicObject> orgPeriods = new HashMap<>(16);
        for (DynamicObject init : inits) {
            DynamicObject period = periods.get(init.getLong(periodField));
            long orgId = init.getLong("org");
            // Inits whose period was not found, or that have no org (id 0), are left out.
            if (period == null || orgId == 0L) {
                continue;
            }
            DynamicObject current = orgPeriods.get(orgId);
            // An org with several finished inits keeps the earliest period. For example, of
            // periods 3 and 1 of one year, it keeps period 1.
            if (current == null || PeriodHelper.before(period, current)) {
                orgPeriods.put(orgId, period);
            }
        }
        return orgPeriods;
    }
}
