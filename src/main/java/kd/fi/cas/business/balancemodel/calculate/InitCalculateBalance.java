/*
 * Recomputes stored balances during initialisation by overriding the per-balance hooks of
 * AbstractCalculateBalance. For an existing period it shifts the month balance by as much as the
 * new month start moved. For a new period it takes the opening from the preceding source period.
 * Both paths stamp fields through addFieldValue, write through persistBalanceData and return the
 * change in month balance they caused.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.util.DateUtils;

/**
 * 初始化重算计算类
 */
public class InitCalculateBalance extends AbstractCalculateBalance {

    public InitCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    /**
     * Requires a source row at the same start date with a non-null month balance and month start.
     * The move in month start is carried straight into the month balance. Example: source start
     * 100, source balance 150 and new start 120 give a difference of 20 and a month balance of
     * 170, and the 20 is returned.
     */
    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        Date startDate = balance.getStartDate();
        Balance sourceBalance = sourceBalanceData.getBalance(startDate);

        BigDecimal sourceMonthBalance = sourceBalance.getMonthBalance();
        BigDecimal sourceMonthStart = sourceBalance.getMonthStart();
        BigDecimal sourceYearStart = BalanceUtil.dealBigDecimal(sourceBalance.getYearStart());
        BigDecimal sourcePayAmount = BalanceUtil.dealBigDecimal( sourceBalance.getYearPayAmount());
        BigDecimal sourceRecAmount = BalanceUtil.dealBigDecimal( sourceBalance.getYearRecAmount());
        BigDecimal monthStart = balance.getMonthStart();
        BigDecimal difference = BigDecimal.ZERO;
        balance.setMonthStart(monthStart);
        difference = difference.add(monthStart.subtract(sourceMonthStart));
        BigDecimal initMonthBalance = sourceMonthBalance.add(difference);
        balance.setMonthBalance(initMonthBalance);
        Balance originBalance = sourceBalanceData.getBalance(balance.getStartDate());
        // Stroke count and period pay and revenue amounts are taken from the stored row, so only
        // the opening and closing move.
        if(originBalance != null){
            balance.setStroke(originBalance.getStroke());
            balance.setPayAmount(originBalance.getPayAmount());
            balance.setRevenueAmount(originBalance.getRevenueAmount());
        }
        // 重置操作时按源数据回填年度数据
        if(FromType.RESET.getValue().equals(operationType)){
            // Year balance becomes the recomputed month balance rather than the source year
            // balance.
            balance.setYearStart(sourceYearStart);
            balance.setYearBalance(initMonthBalance);
            balance.setYearRecAmount(sourceRecAmount);
            balance.setYearPayAmount(sourcePayAmount);
        }
        super.addFieldValue(balance);
        persistBalanceData.updateBalance(balance);
        return difference;
    }

    /**
     * Saves the balance as supplied, with no values taken from the source.
     */
    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        super.addFieldValue(balance);
        persistBalanceData.saveBalance(balance);
    }

    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        super.saveNewBalance(balance, sourceBalanceData, balanceData);
    }

    /**
     * A missing month balance counts as zero. The difference is measured against the period
     * DateUtils.preDate picks after this start date is added to the date set. With no stored row
     * there, the whole balance is the difference.
     */
    @Override
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance) throws Exception {
        BigDecimal monthBalance = balance.getMonthBalance();
        if(monthBalance == null){
            monthBalance = BigDecimal.ZERO;
        }
        BigDecimal difference = BigDecimal.ZERO;
        Set<Date> dates = sourceBalanceData.getStartDates();
        Date startDate = balance.getStartDate();
        dates.add(startDate);
        Date preDate = DateUtils.preDate(dates, startDate);
        Balance preBalance = sourceBalanceData.getBalance(preDate);
        if(preBalance != null){
            difference = monthBalance.subtract(preBalance.getMonthBalance());
        }else{
            difference = difference.add(monthBalance);
        }

        // Year figures come from the earlier period, with the year balance moved by the
        // difference. Example: earlier year balance 900, earlier month balance 80 and new month
        // balance 100 give 920. Without an earlier row the year fields stay as supplied.
        if(preBalance != null){
            balance.setYearStart(BalanceUtil.dealBigDecimal(preBalance.getYearStart()));
            balance.setYearBalance(BalanceUtil.dealBigDecimal(preBalance.getYearBalance()).add(difference));
            balance.setYearPayAmount(BalanceUtil.dealBigDecimal(preBalance.getYearPayAmount()));
            balance.setYearRecAmount(BalanceUtil.dealBigDecimal(preBalance.getYearRecAmount()));
        }
        // A newly created period opens and closes at the same amount.
        balance.setMonthStart(monthBalance);
        balance.setMonthBalance(monthBalance);
        super.addFieldValue(balance);
        persistBalanceData.saveBalance(balance);
        return difference;
    }
}
