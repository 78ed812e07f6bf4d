/*
 * Applies document-log movements to stored balances. Each incoming balance carries deltas that are
 * added onto the stored source row for the same start date. The year totals advance by the same
 * pay and revenue amounts. New dimensions and new periods go through the base class logic.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * 单据日志重算
 */
public class LogCalculateBalance extends AbstractCalculateBalance {

    public LogCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    /**
     * Requires a stored source row at the balance's start date. The returned difference is the
     * incoming month-balance delta itself.
     */
    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        BigDecimal difference = BigDecimal.ZERO;
        Date startDate = balance.getStartDate();
        Balance sourceBalance = sourceBalanceData.getBalance(startDate);
        //处理金额调整
        BigDecimal sourceMonthBalance = sourceBalance.getMonthBalance();
        BigDecimal sourcePayAmount = sourceBalance.getPayAmount();
        BigDecimal sourceRevenueAmount = sourceBalance.getRevenueAmount();
        int sourceStroke = sourceBalance.getStroke();

        BigDecimal yearStart = BalanceUtil.dealBigDecimal(sourceBalance.getYearStart());
        BigDecimal yearBalance = BalanceUtil.dealBigDecimal(sourceBalance.getYearBalance());
        BigDecimal yearPayAmount = BalanceUtil.dealBigDecimal( sourceBalance.getYearPayAmount());
        BigDecimal yearRecAmount = BalanceUtil.dealBigDecimal( sourceBalance.getYearRecAmount());
        //待处理数据
        BigDecimal monthBalance = balance.getMonthBalance();
        BigDecimal payAmount = balance.getPayAmount();
        BigDecimal revenueAmount = balance.getRevenueAmount();
        int stroke = (balance.getStroke() == null) ? 0 : balance.getStroke();
        //更新到数据库里的实际数据
        BigDecimal dealMonthBalance = sourceMonthBalance.add(monthBalance);
        BigDecimal dealPayAmount = sourcePayAmount.add(payAmount);
        BigDecimal dealRevenueAmount = sourceRevenueAmount.add(revenueAmount);
        int dealStroke = sourceStroke + stroke;

        difference = difference.add(monthBalance);

        balance.setMonthBalance(dealMonthBalance);
        balance.setPayAmount(dealPayAmount);
        balance.setRevenueAmount(dealRevenueAmount);
        balance.setStroke(dealStroke);
        // Month start and the reset flag stay as stored, since a log entry only moves amounts
        // within the period.
        balance.setMonthStart(sourceBalance.getMonthStart());
        balance.setReset(sourceBalance.getReset());

        // Year balance rises by revenue and falls by pay, so a year balance of 1000 with revenue
        // 15 and pay 5 becomes 1010. The year start is unchanged.
        BigDecimal newYearBalance = yearBalance.add(revenueAmount).subtract(payAmount);
        BigDecimal newYearPayAmount = yearPayAmount.add(payAmount);
        BigDecimal newYearRecAmount = yearRecAmount.add(revenueAmount);
        balance.setYearStart(yearStart);
        balance.setYearBalance(newYearBalance);
        balance.setYearPayAmount(newYearPayAmount);
        balance.setYearRecAmount(newYearRecAmount);
        persistBalanceData.updateBalance(balance);
        return difference;
    }

    /**
     * Unlike the initialisation path, a dimension not yet in the table goes through the base
     * new-balance logic rather than being saved as supplied.
     */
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
