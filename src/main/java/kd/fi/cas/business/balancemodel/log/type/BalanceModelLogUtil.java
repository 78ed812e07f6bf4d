/*
 * Both builders share fill, which copies the ids and turns a null debit or credit into zero, so
 * later arithmetic never meets null. The first builder adds a period id for the balance log. The
 * second makes an OccurDataInfo carrying its query window dates and bill count.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.math.BigDecimal;
import java.util.Date;

import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.util.DateUtils;

/**
 * Builds the movement records of the balance log and the balance queries.
 */
public class BalanceModelLogUtil {

    public static BillDataInfo buildDataInfo(Long billId, String billNo, Long orgId, Long acctId, Long currencyId, BigDecimal debitAmount,
                                             BigDecimal creditAmount, Date bizDate, Long periodId, boolean occur) {
        BillDataInfo info = new BillDataInfo();
        fill(info, billId, billNo, orgId, acctId, currencyId, debitAmount, creditAmount);
        // Only this builder sets a period id; the OccurDataInfo builder leaves it unset.
        info.setPeriod(periodId);
        return info;
    }

    /**
     * A movement carrying the dates of the window it was queried for and its count of bills.
     */
    public static OccurDataInfo buildDataInfo(Long billId, String billNo, Long orgId, Long acctId, Long currencyId, BigDecimal debitAmount,
                                              BigDecimal creditAmount, Date bizDate, boolean occur, Date startDate, Date endDate, int count) {
        OccurDataInfo info = new OccurDataInfo();
        fill(info, billId, billNo, orgId, acctId, currencyId, debitAmount, creditAmount);
        // The window dates become the movement's key in BalanceModelCheckHelper and decide where
        // BalanceOldData adds it.
        info.setStartDate(startDate);
        info.setEndDate(endDate);
        // The count is stored exactly as passed, with no check.
        info.setCount(count);
        return info;
    }

    public static Date getNextDay(Date date) {
        return DateUtils.getNextDay(date, 1);
    }

    private static void fill(BillDataInfo info, Long billId, String billNo, Long orgId, Long acctId, Long currencyId, BigDecimal debitAmount,
                             BigDecimal creditAmount) {
        info.setBillid(billId);
        info.setBillno(billNo);
        info.setOrgid(orgId);
        info.setAcctid(acctId);
        info.setCurrencyid(currencyId);
        // Null becomes zero. For example, a reset entry with no initbalance logs amount 0, and its
        // debit flag is "0" because signum of zero is 0.
        info.setDebitamount(debitAmount == null ? BigDecimal.ZERO : debitAmount);
        info.setCreditamount(creditAmount == null ? BigDecimal.ZERO : creditAmount);
    }
}
