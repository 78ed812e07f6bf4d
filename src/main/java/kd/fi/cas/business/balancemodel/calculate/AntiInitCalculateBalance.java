/*
 * Reverses an init opening on a period that is already in the balance table. The log amount, which
 * is already negated, moves that period's opening and closing figures. The negated year debit and
 * credit are added to the year receipts and payments. The base class then carries the returned
 * difference into every later period of the dimension. Log rows whose dimension or period is not
 * stored produce no write, because both insert hooks do nothing.
 */
package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Map;

import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * 反初始化计算类：an anti-init log row carries the opening negated (and its year debit and credit
 * negated), so its amount is added to the stored opening of the period and carried into the later
 * periods. An opening that is not in the table has nothing to take back.
 */
public class AntiInitCalculateBalance extends AbstractCalculateBalance {

    public AntiInitCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        super(dataSourceBalances, dealBalanceData);
    }

    @Override
    protected BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception {
        // calculateData only calls this method after it has found a stored row for this same start
        // date, so the lookup here does not return null.
        Balance sourceBalance = sourceBalanceData.getBalance(balance.getStartDate());
        BigDecimal difference = BalanceUtil.dealBigDecimal(balance.getMonthStart());
        BigDecimal yearDebit = BalanceUtil.dealBigDecimal(balance.getYearDebit());
        BigDecimal yearCredit = BalanceUtil.dealBigDecimal(balance.getYearCredit());
        // For a statement the credit is the receipt and the debit the payment; for journals it is
        // the other way round.
        BigDecimal yearRec = balance.isState() ? yearCredit : yearDebit;
        BigDecimal yearPay = balance.isState() ? yearDebit : yearCredit;
        balance.setMonthStart(BalanceUtil.dealBigDecimal(sourceBalance.getMonthStart()).add(difference));
        balance.setMonthBalance(BalanceUtil.dealBigDecimal(sourceBalance.getMonthBalance()).add(difference));
        // Movements, strokes and the reset flag stay as they are on the stored row; only the
        // opening side and the year totals change.
        balance.setPayAmount(sourceBalance.getPayAmount());
        balance.setRevenueAmount(sourceBalance.getRevenueAmount());
        balance.setStroke(sourceBalance.getStroke());
        balance.setReset(sourceBalance.getReset());
        // The year start moves by the difference, less the extra receipts and plus the extra
        // payments. Example for a journal: stored 1000, difference -200, year debit -50, year
        // credit -30 gives 1000 - 200 + 50 - 30 = 820.
        balance.setYearStart(BalanceUtil.dealBigDecimal(sourceBalance.getYearStart()).add(difference).subtract(yearRec).add(yearPay));
        balance.setYearBalance(BalanceUtil.dealBigDecimal(sourceBalance.getYearBalance()).add(difference));
        balance.setYearRecAmount(BalanceUtil.dealBigDecimal(sourceBalance.getYearRecAmount()).add(yearRec));
        balance.setYearPayAmount(BalanceUtil.dealBigDecimal(sourceBalance.getYearPayAmount()).add(yearPay));
        persistBalanceData.updateBalance(balance);
        return difference;
    }

    /**
     * Nothing is written for a dimension with no stored rows. doneLogs still collects this
     * balance's init-log ids and marks them done.
     */
    @Override
    protected void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) {
    }

    /**
     * Overridden so that a period missing from the table is neither inserted nor carried forward.
     */
    @Override
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) {
    }
}
