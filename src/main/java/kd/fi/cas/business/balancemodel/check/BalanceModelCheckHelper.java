package kd.fi.cas.business.balancemodel.check;

import java.util.Date;

import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * Keys that match balance rows with movements.
 */
public class BalanceModelCheckHelper {

    /**
     * The day of the start date, org, account and currency joined with "_", e.g.
     * "2024-01-01_1_2_3".
     */
    public static String getKey(Date startDate, Long orgId, Long accountId, Long currencyId) {
        // Only the day of the start date counts, so two start times on the same day give the same
        // key.
        return StringUtils.joinKeyString("_", DateUtils.formatString(startDate, "yyyy-MM-dd"), orgId, accountId, currencyId);
    }

    public static String getKey(OccurDataInfo occurData) {
        // Uses the movement's window start, not a bill date, so it matches the balance row of the
        // same window.
        return getKey(occurData.getStartDate(), occurData.getOrgid(), occurData.getAcctid(), occurData.getCurrencyid());
    }
}
