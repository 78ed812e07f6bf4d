/*
 * Recomputes stored balances from freshly totalled period amounts. doUpdateBalance rebuilds one
 * period's opening, closing and year totals from its stored row and the preceding period, and
 * records in two fields how much the period's pay and revenue changed. dealFollow then applies
 * those changes to a later period's year totals, so it needs an earlier doUpdateBalance call on
 * the same instance. New dimensions and periods use the base class logic.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.util.DateUtils;

/**
 * 重算计算类
 */
public class RecalculateBalance extends AbstractCalculateBalance {

    /**
     * Change in period pay amount from the last doUpdateBalance, added to later periods' year pay
     * totals by dealFollow. It is null until that method has run.
     */
    private BigDecimal payDiff;

    /**
     * Change in period revenue amount from the last doUpdateBalance, used the same way by
     * dealFollow.
     */
    private BigDecimal recDiff;

    public RecalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        Set<Date> dates = sourceBalanceData.getStartDates();
        Date startDate = balance.getStartDate();
        Balance sourceBalance = sourceBalanceData.getBalance(startDate);
        //处理金额调整
        BigDecimal sourceMonthBalance = sourceBalance.getMonthBalance();
        BigDecimal sourceMonthStart = sourceBalance.getMonthStart();
        BigDecimal sourceYearStart = BalanceUtil.dealBigDecimal(sourceBalance.getYearStart());
        BigDecimal sourceYearPayAmount = BalanceUtil.dealBigDecimal( sourceBalance.getYearPayAmount());
        BigDecimal sourceYearRecAmount = BalanceUtil.dealBigDecimal( sourceBalance.getYearRecAmount());
        BigDecimal sourcePayAmount = BalanceUtil.dealBigDecimal(sourceBalance.getPayAmount());
        BigDecimal sourceRecAmount = BalanceUtil.dealBigDecimal(sourceBalance.getRevenueAmount());

        //待处理数据
        BigDecimal monthBalance = balance.getMonthBalance();
        BigDecimal payAmount = balance.getPayAmount();
        BigDecimal revenueAmount = balance.getRevenueAmount();
        int stroke = (balance.getStroke() == null) ? 0 : balance.getStroke();

        //更新到数据库里的实际数据
        BigDecimal difference = BigDecimal.ZERO;
        // The opening is the closing of the nearest earlier stored period. If preDate is not
        // earlier than this start date, or no row exists there, the source's own month start is
        // kept.
        Date preDate = DateUtils.preDate(dates, startDate);
        if(preDate.getTime() < startDate.getTime()){
            Balance preBalance = sourceBalanceData.getBalance(preDate);
            if(preBalance != null){
                // 计算本月重算月初数
                sourceMonthStart = preBalance.getMonthBalance();
            }
        }
        // The incoming month balance is the period's net movement. Example: an earlier closing of
        // 200, a movement of 50 and a stored closing of 230 give a new closing of 250 and a
        // returned difference of 20.
        BigDecimal reCalMonthBalance = sourceMonthStart.add(monthBalance);
        difference = difference.add(reCalMonthBalance.subtract(sourceMonthBalance));

        balance.setMonthStart(sourceMonthStart);
        balance.setMonthBalance(reCalMonthBalance);
        balance.setPayAmount(payAmount);
        balance.setRevenueAmount(revenueAmount);
        balance.setStroke(stroke);
        balance.setReset(sourceBalance.getReset());

        // Year totals swap the old period amount for the new one. Year pay 300, old pay 40 and new
        // pay 55 give 315 and a payDiff of 15.
        BigDecimal newYearPayAmount = sourceYearPayAmount.add(payAmount).subtract(sourcePayAmount);
        BigDecimal newYearRecAmount = sourceYearRecAmount.add(revenueAmount).subtract(sourceRecAmount);

        balance.setYearStart(sourceYearStart);
        // The year balance is set equal to the recomputed month closing.
        balance.setYearBalance(reCalMonthBalance);
        balance.setYearPayAmount(newYearPayAmount);
        balance.setYearRecAmount(newYearRecAmount);
        payDiff = payAmount.subtract(sourcePayAmount);
        recDiff = revenueAmount.subtract(sourceRecAmount);
        persistBalanceData.updateBalance(balance);
        return difference;
    }

    /**
     * Shifts a later period's year pay and revenue totals by the changes the last update recorded,
     * leaving its period amounts untouched.
     */
    @Override
    public void dealFollow(Balance balance, Balance follow) {
        BigDecimal followYearPayAmount = BalanceUtil.dealBigDecimal(follow.getYearPayAmount());
        BigDecimal followYearRecAmount = BalanceUtil.dealBigDecimal(follow.getYearRecAmount());
        follow.setYearPayAmount(followYearPayAmount.add(payDiff));
        follow.setYearRecAmount(followYearRecAmount.add(recDiff));
    }

    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        // Passing null means the base class gets no source data to derive from for a dimension
        // that is not in the table yet.
        super.saveNewBalance(balance, null, balanceData);
    }

    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        super.saveNewBalance(balance, sourceBalanceData, balanceData);
    }

    @Override
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance) throws Exception {
        return super.doSaveBalance(sourceBalanceData, balanceData, balance);
    }
}
