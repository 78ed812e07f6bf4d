/*
 * Writes one Balance at a time into the table named by its getBalanceTableName, on the "fi" route:
 * updateBalance changes the row whose FID equals the balance id, and saveBalance inserts a new
 * row. Both statements convert their values through the same three helpers, so a given field is
 * stored the same way whether the row is inserted or updated.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.math.BigDecimal;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * 余额持久化：writes balance rows into the new balance table named by the row.
 */
public class PersistBalanceData {

    /**
     * Both statements run on this route.
     */
    static final DBRoute ROUTE = DBRoute.of("fi");

    /**
     * Updates the amounts, the reset flag and the stroke count of the stored row with the balance's id.
     */
    public void updateBalance(Balance balance) {
        // Only the amounts, FISRESET and FSTROKE change; org, account, currency, dates, year,
        // month and the upgrade flag keep their stored values.
        String sql = "UPDATE " + balance.getBalanceTableName() + " SET FMONTHSTART = ?, FMONTHBALANCE = ?, FPAYAMOUNT = ?, FREVENUEAMOUNT = ?, "
                + "FISRESET = ?, FYEARSTART = ?, FYEARBALANCE = ?, FYEARPAYAMOUNT = ?, FYEARRECAMOUNT = ?, FSTROKE = ? WHERE FID = ?";
        // The array must follow the placeholder order, with the id last to fill the WHERE clause.
        DB.execute(ROUTE, sql, new Object[]{amount(balance.getMonthStart()), amount(balance.getMonthBalance()), amount(balance.getPayAmount()),
                amount(balance.getRevenueAmount()), flag(balance.getReset()), amount(balance.getYearStart()), amount(balance.getYearBalance()),
                amount(balance.getYearPayAmount()), amount(balance.getYearRecAmount()), stroke(balance.getStroke()), balance.getId()});
    }

    /**
     * Inserts the balance as a new row, not marked as upgraded.
     */
    public void saveBalance(Balance balance) {
        // Nineteen columns and nineteen placeholders; adding a column means changing this list,
        // the VALUES list and the array together.
        String sql = "INSERT INTO " + balance.getBalanceTableName() + " (FID, FORGID, FACCOUNTID, FCURRENCYID, FMONTHSTART, FMONTHBALANCE, "
                + "FSTARTDATE, FENDDATE, FYEAR, FMONTH, FPAYAMOUNT, FREVENUEAMOUNT, FISRESET, FISUPGRADE, FYEARSTART, FYEARBALANCE, "
                + "FYEARPAYAMOUNT, FYEARRECAMOUNT, FSTROKE) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // The literal "0" sits in the FISUPGRADE position, between the reset flag and the year
        // start.
        DB.execute(ROUTE, sql, new Object[]{balance.getId(), balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId(),
                amount(balance.getMonthStart()), amount(balance.getMonthBalance()), balance.getStartDate(), balance.getEndDate(),
                balance.getYear(), balance.getMonth(), amount(balance.getPayAmount()), amount(balance.getRevenueAmount()),
                flag(balance.getReset()), "0", amount(balance.getYearStart()), amount(balance.getYearBalance()),
                amount(balance.getYearPayAmount()), amount(balance.getYearRecAmount()), stroke(balance.getStroke())});
    }

    /**
     * Every amount column goes through BalanceUtil.dealBigDecimal, so both statements store
     * amounts the same way.
     */
    private static BigDecimal amount(BigDecimal value) {
        return BalanceUtil.dealBigDecimal(value);
    }

    /**
     * Only Boolean.TRUE gives "1"; both FALSE and null give "0".
     */
    private static String flag(Boolean value) {
        return Boolean.TRUE.equals(value) ? "1" : "0";
    }

    /**
     * A null stroke is stored as 0, and any other value unchanged.
     */
    private static Integer stroke(Integer value) {
        return value == null ? 0 : value;
    }
}
