/*
 * Builds the report fixture through the host's data-service helpers and provides static helpers
 * for the report tests. Field initialisers run in declaration order before the constructor. The
 * periods, org, currency, accounts and bank therefore exist when the constructor saves the
 * cash-management init record, the January journal balances for cash and b1, two b2 balance
 * snapshots and three b2 transactions. The remaining helpers make records, id sets, amounts and
 * dates, and turn a result data set into sorted comparable strings.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Report data made through the host API: one org on monthly periods Jan-Mar 2024 (Mar the last),
 * a cash account and a bank account b1 on the old balance table, a direct bank account b2 on the
 * bank-statement tables, one currency.
 */
class ReportTestData {

    final DynamicObject type = save("bd_periodtype", "name", "monthly");
    final DynamicObject jan = period(type, 2024, 1, "2024-01-01", "2024-01-31");
    final DynamicObject feb = period(type, 2024, 2, "2024-02-01", "2024-02-29");
    final DynamicObject mar = period(type, 2024, 3, "2024-03-01", "2024-03-31");
    final DynamicObject org = save("bos_org", "name", "Org East");
    final DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2, "sign", "¥");
    final DynamicObject cash = save("cas_accountcash", "name", "Petty cash", "number", "C01");
    /**
     * bank must stay above b1 and b2, because account reads this field while those fields are
     * being initialised.
     */
    final DynamicObject bank = save("bd_finorginfo", "name", "First Bank", "bank_cate", save("bd_bankcgsetting", "name", "Commercial"));
    final DynamicObject b1 = account("6222-001", "Payroll", "0");
    final DynamicObject b2 = account("6222-002", "Main", "1");

    ReportTestData() {
        // Marks the org's cash-management setup as finished, with January as its current period.
        save("cas_cashmgtinit", "org", org, "currentperiod", jan, "isfinishinit", true);
        journalBalance(org, jan, "1", "accountcash", cash, 1000, 500, 200);
        journalBalance(org, jan, "2", "accountbank", b1, 5000, 1000, 300);
        // The tests read these snapshots as 8000 opening on 2024-01-01 by date and 8600 opening in
        // February by period.
        save("bei_bankbalance", "company", org, "accountbank", b2, "currency", cny, "bizdate", day("2023-12-31"), "amount", amt(8000));
        save("bei_bankbalance", "company", org, "accountbank", b2, "currency", cny, "bizdate", day("2024-01-31"), "amount", amt(8600));
        // The arguments are date, debit, credit. The tests count the credit of 1000 as money
        // received.
        trans("2024-01-10", 0, 1000);
        trans("2024-01-20", 400, 0);
        trans("2024-02-05", 0, 200);
    }

    /**
     * values alternates field name and value. An odd count makes values[i + 1] throw, and a
     * non-String name fails the cast.
     */
    static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * The number joins year and period with a dot, for example "2024.1". No period made here is an
     * adjustment period.
     */
    static DynamicObject period(DynamicObject type, int year, int number, String begin, String end) {
        return save("bd_period", "number", year + "." + number, "periodtype", type, "periodyear", year, "periodnumber", number,
                "begindate", day(begin), "enddate", day(end), "isadjustperiod", false);
    }

    /**
     * Saves the bank account and a companion am_accountbank record with the same id. b2 passes "1"
     * and b1 passes "0". acctname becomes "East " plus the name, which the tests see as facctname,
     * for example "East Main".
     */
    private DynamicObject account(String number, String name, String finorgtype) {
        DynamicObject acct = save("bd_accountbanks", "number", number, "name", name, "acctname", "East " + name, "bank", bank);
        save("am_accountbank", "id", id(acct), "finorgtype", finorgtype, "issetbankinterface", false);
        return acct;
    }

    /**
     * The month and year closing balance is start + debit - credit, for example 1000+500-200=1300.
     * Year figures copy the month figures, so the two agree for a first period.
     */
    void journalBalance(DynamicObject org, DynamicObject period, String balanceType, String acctField, DynamicObject acct,
            double start, double debit, double credit) {
        BigDecimal end = amt(start + debit - credit);
        save("cas_journalbalance", "type", balanceType, "org", org, acctField, acct, "currency", cny, "period", period,
                "monthstart", amt(start), "monthdebit", amt(debit), "monthcredit", amt(credit), "monthbalance", end,
                "yearstart", amt(start), "yeardebit", amt(debit), "yearcredit", amt(credit), "yearbalance", end);
    }

    private void trans(String date, double debit, double credit) {
        save("bei_transdetail", "company", org, "accountbank", b2, "currency", cny, "bizdate", day(date),
                "debitamount", amt(debit), "creditamount", amt(credit));
    }

    /**
     * Collected into a HashSet, so duplicate objects give one id.
     */
    static Set<Long> ids(DynamicObject... objs) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject o : objs) {
            ids.add(id(o));
        }
        return ids;
    }

    static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * valueOf goes through Double.toString, so 1000 becomes 1000.0. num strips the trailing zero
     * before comparing.
     */
    static BigDecimal amt(double v) {
        return BigDecimal.valueOf(v);
    }

    /**
     * Parses the date at midnight in the default time zone. Bad text becomes an
     * IllegalArgumentException that carries the text.
     */
    static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    /**
     * A BigDecimal loses trailing zeros and exponent, so 7.20 gives "7.2" and 1000.0 gives "1000".
     * Anything else goes through String.valueOf, so null gives "null".
     */
    static String num(Object v) {
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : String.valueOf(v);
    }

    /**
     * Rows sorted, each as "name: balance +debit -credit y yearbalance +yeardebit -yearcredit" where
     * name is "fperiodname facctname" (fstartdate yyyy-MM-dd when there is no period name).
     */
    static List<String> rows(DataSet ds) {
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            // Only an empty period name switches to the start date. A null name is printed as
            // "null".
            String when = "".equals(r.getString("fperiodname")) ? new SimpleDateFormat("yyyy-MM-dd").format(r.getDate("fstartdate"))
                    : r.getString("fperiodname");
            rows.add(when + " " + r.getString("facctname") + ": " + num(r.get("fbalance")) + " +" + num(r.get("fdebitamount"))
                    + " -" + num(r.get("fcreditamount")) + " y " + num(r.get("fyearbalance")) + " +" + num(r.get("fyeardebitamount"))
                    + " -" + num(r.get("fyearcreditamount")));
        }
        // Sorting lets tests ignore the order in which the data set returns rows.
        rows.sort(null);
        return rows;
    }
}
