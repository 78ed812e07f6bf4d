/*
 * Builds a small balance scenario and prints what the report balance service and the exchange-rate
 * service return for it. run saves three monthly periods, an org whose cash-management init is
 * finished at the first period, two currencies, a cash account and two bank accounts. It then
 * writes monthly balance rows for the cash account and the first bank account, plus statement
 * balances and transaction details for the second bank account. Queries run by date and by period
 * through the positional getBalances call, the BalanceQueryParam form and getJournalBalances.
 * Every printed list is sorted first, so the output does not depend on row order.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.service.report.ExchangeRateService;
import kd.fi.cas.business.balancemodel.service.report.ReportBalanceService;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalDataSourceEnum;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * The balance report as a report plug-in calls it: one org on monthly periods Jan-Mar 2024, a cash
 * account and a bank account on the balance model (old balance table), a direct bank account on the
 * bank-statement tables, and an exchange-rate table.
 */
public class ReportExample {

    static void run() throws Throwable {
        // The three periods share this period type and are built in month order; their ids bound
        // the by-period queries below.
        DynamicObject type = save("bd_periodtype", "name", "monthly");
        DynamicObject jan = period(type, 1);
        DynamicObject feb = period(type, 2);
        DynamicObject mar = period(type, 3);
        DynamicObject org = save("bos_org", "name", "Org East");
        // Marks initialisation finished, with the first period as the current one.
        save("cas_cashmgtinit", "org", org, "currentperiod", jan, "isfinishinit", true);
        DynamicObject cny = save("bd_currency", "name", "CNY", "amtprecision", 2, "sign", "¥");
        DynamicObject usd = save("bd_currency", "name", "USD", "amtprecision", 2, "sign", "$");
        DynamicObject cash = save("cas_accountcash", "name", "Petty cash", "number", "C01");
        DynamicObject bank = save("bd_finorginfo", "name", "First Bank", "bank_cate", save("bd_bankcgsetting", "name", "Commercial"));
        // Both bank accounts belong to the same bank but get different finorgtype values through
        // account().
        DynamicObject b1 = account("6222-001", "Payroll", bank, "0");
        DynamicObject b2 = account("6222-002", "Main", bank, "1");
        // balance model: cash opens Jan at 1000 (+500 -200), bank b1 at 5000 (+1000 -300)
        journalBalance("1", "accountcash", cash, org, cny, jan, 1000, 500, 200);
        journalBalance("2", "accountbank", b1, org, cny, jan, 5000, 1000, 300);
        // bank statements of the direct account b2
        save("bei_bankbalance", "company", org, "accountbank", b2, "currency", cny, "bizdate", day("2023-12-31"), "amount", amt(8000));
        save("bei_bankbalance", "company", org, "accountbank", b2, "currency", cny, "bizdate", day("2024-01-31"), "amount", amt(8600));
        // Transactions for b2: two in the first month and one in the second. In the first month
        // 1000 is credited and 400 debited, and 8000 + 1000 - 400 = 8600 agrees with the two
        // balance rows above.
        trans(org, b2, cny, "2024-01-10", 0, 1000);
        trans(org, b2, cny, "2024-01-20", 400, 0);
        trans(org, b2, cny, "2024-02-05", 0, 200);

        ReportBalanceService service = ReportBalanceService.getInstance();
        // One-element id sets, except banks, which holds both b1 and b2; several calls pass
        // ids(b1) or ids(b2) instead to restrict a query to one account.
        Set<Long> orgs = ids(org), cashIds = ids(cash), banks = ids(b1, b2), curs = ids(cny);
        // Positional form: source number, category, time type and query type come first. Start and
        // end dates follow for by-date queries, or start and end period ids for by-period ones,
        // with the unused pair left null. Cash account, bank account, currency and org id sets
        // come last.
        print("journal by date", service.getBalances(1, CategoryEnum.CASHANDBANK.getValue(), TimeTypeEnum.BYDATE.getValue(),
                BalanceQueryType.BEGINDATE.getValue(), day("2024-01-01"), day("2024-01-31"), null, null, cashIds, ids(b1), curs, orgs));
        // The same kind of query built as a parameter object: journal source, cash only, by period
        // across the first two periods.
        BalanceQueryParam param = new BalanceQueryParam();
        param.setDataSource(BalDataSourceEnum.JOURNAL);
        param.setBalanceType(CategoryEnum.CASH);
        param.setTimeType(TimeTypeEnum.BYPERIOD);
        param.setBalanceQueryType(BalanceQueryType.BEGINDATE);
        param.setPeriodFrom(id(jan));
        param.setPeriodTo(id(feb));
        param.setCashAcctIds(cashIds);
        param.setCurrencyIds(curs);
        param.setOrgIds(orgs);
        print("journal by period", service.getBalances(param));
        print("online bank by date", service.getBalances(2, CategoryEnum.BANK.getValue(), TimeTypeEnum.BYDATE.getValue(),
                BalanceQueryType.BEGINDATE.getValue(), day("2024-01-01"), day("2024-01-31"), null, null, null, ids(b2), curs, orgs));
        print("online bank by period", service.getBalances(2, CategoryEnum.BANK.getValue(), TimeTypeEnum.BYPERIOD.getValue(),
                BalanceQueryType.BEGINDATE.getValue(), null, null, id(feb), id(mar), null, ids(b2), curs, orgs));
        print("direct accounts by date", service.getBalances(3, CategoryEnum.CASHANDBANK.getValue(), TimeTypeEnum.BYDATE.getValue(),
                BalanceQueryType.BEGINDATE.getValue(), day("2024-01-01"), day("2024-01-31"), null, null, cashIds, banks, curs, orgs));
        print("direct accounts by period", service.getBalances(3, CategoryEnum.BANK.getValue(), TimeTypeEnum.BYPERIOD.getValue(),
                BalanceQueryType.BEGINDATE.getValue(), null, null, id(jan), id(feb), cashIds, banks, curs, orgs));

        // getJournalBalances returns BalanceValue objects instead of a DataSet. Each one is
        // flattened to a line of period, type, account id, and start, revenue, pay and year-start
        // amounts.
        List<String> values = new ArrayList<>();
        for (BalanceValue v : service.getJournalBalances(1, CategoryEnum.CASHANDBANK.getValue(), TimeTypeEnum.BYPERIOD.getValue(),
                BalanceQueryType.BEGINDATE.getValue(), null, null, id(jan), id(feb), cashIds, ids(b1), curs, orgs)) {
            values.add(v.getPeriodName() + " type " + v.getType() + " acct " + v.getAccountId() + " " + num(v.getMonthStart()) + " +"
                    + num(v.getRevenueAmount()) + " -" + num(v.getPayAmount()) + " year " + num(v.getYearStart()));
        }
        Collections.sort(values);
        System.out.println("Report journal balance values: " + values);

        // An exchange-rate table with expiry dates enabled and one enabled USD-to-CNY rate row:
        // direct 7.10 and indirect 0.140845, valid across the year. The query date below falls
        // inside that span.
        DynamicObject table = save("bd_exratetable", "name", "Daily rates", "enableexpirydate", true);
        save("bd_exrate_tree", "exctable", table, "orgcur", usd, "cur", cny, "excval", new BigDecimal("7.10"),
                "indirectexrate", new BigDecimal("0.140845"), "effectdate", day("2024-01-01"), "expirydate", day("2024-12-31"), "enable", "1");
        // A one-column input DataSet of currency ids (USD and CNY) for the service to attach rates
        // to.
        RowMeta meta = new RowMeta(new Field[]{new Field("fcurrencyid", DataType.LongType)});
        DataSet ds = Algo.create("example").createDataSetBuilder(meta).append(new Object[]{id(usd)})
                .append(new Object[]{id(cny)}).build();
        List<String> rates = new ArrayList<>();
        for (Row row : new ExchangeRateService().getExchgRateDs(ds, id(cny), id(table), day("2024-02-01"), false)) {
            // Each output row is labelled USD or CNY by comparing its fcurrencyid with the USD id,
            // and its fexchgRate is normalised by num.
            rates.add((row.getLong("fcurrencyid") == id(usd) ? "USD" : "CNY") + "=" + num(row.getBigDecimal("fexchgRate")));
        }
        Collections.sort(rates);
        System.out.println("Report exchange rates to CNY on 2024-02-01: " + rates);
    }

    /**
     * Flattens each balance row into one line. The line starts with the period name, or with the
     * start date as yyyy-MM-dd when the period name is empty. Org, account and currency names
     * follow, then opening, debit and credit amounts and their year counterparts.
     */
    private static void print(String what, DataSet ds) {
        List<String> rows = new ArrayList<>();
        for (Row r : ds) {
            rows.add(("".equals(r.getString("fperiodname")) ? new SimpleDateFormat("yyyy-MM-dd").format(r.getDate("fstartdate"))
                    : r.getString("fperiodname")) + " " + r.getString("forgname") + " " + r.getString("facctname") + " "
                    + r.getString("fcurrencyname") + " open " + num(r.getBigDecimal("fbalance")) + " +" + num(r.getBigDecimal("fdebitamount"))
                    + " -" + num(r.getBigDecimal("fcreditamount")) + " year " + num(r.getBigDecimal("fyearbalance")) + " +"
                    + num(r.getBigDecimal("fyeardebitamount")) + " -" + num(r.getBigDecimal("fyearcreditamount")));
        }
        Collections.sort(rows);
        System.out.println("Report " + what + ": " + rows);
    }

    /**
     * Saves the bank account, then an account-management record with the same id, number and
     * finorgtype; issetbankinterface is set false on that record.
     */
    private static DynamicObject account(String number, String name, DynamicObject bank, String finorgtype) {
        DynamicObject acct = save("bd_accountbanks", "number", number, "name", name, "acctname", "Org East " + name, "bank", bank,
                "acctstyle", "basic", "accttype", "in_out");
        // The account-management view of the same account (same id), with its bank-interface kind.
        save("am_accountbank", "id", id(acct), "number", number, "finorgtype", finorgtype, "issetbankinterface", false);
        return acct;
    }

    private static DynamicObject period(DynamicObject type, int month) {
        Date begin = day("2024-0" + month + "-01");
        // Month numbers are written after a literal 0, so this only handles months whose following
        // month is still one digit. The end date is midnight on the next month's first day minus
        // 86400000 ms (one day), so month 2 ends on its own last day.
        Date end = new Date(day("2024-0" + (month + 1) + "-01").getTime() - 86400000L);
        return save("bd_period", "number", "2024.0" + month, "periodtype", type, "periodyear", 2024, "periodnumber", month,
                "begindate", begin, "enddate", end, "isadjustperiod", false);
    }

    /**
     * Writes one journal balance row whose yearly figures repeat the monthly ones. The closing
     * balance is start + debit - credit: 1000 + 500 - 200 = 1300 for cash and 5000 + 1000 - 300 =
     * 5700 for b1.
     */
    private static void journalBalance(String type, String acctField, DynamicObject acct, DynamicObject org, DynamicObject cur,
                                       DynamicObject period, double start, double debit, double credit) {
        BigDecimal end = amt(start + debit - credit);
        save("cas_journalbalance", "type", type, "org", org, acctField, acct, "currency", cur, "period", period, "monthstart", amt(start),
                "monthdebit", amt(debit), "monthcredit", amt(credit), "monthbalance", end, "yearstart", amt(start),
                "yeardebit", amt(debit), "yearcredit", amt(credit), "yearbalance", end);
    }

    /**
     * Bill numbers are T plus the date text, so two transactions on the same date would share a
     * number.
     */
    private static void trans(DynamicObject org, DynamicObject acct, DynamicObject cur, String date, double debit, double credit) {
        save("bei_transdetail", "billno", "T" + date, "company", org, "accountbank", acct, "currency", cur, "bizdate", day(date),
                "debitamount", amt(debit), "creditamount", amt(credit));
    }

    /**
     * Alternating field names and values are set on a new entity, which is saved before it is
     * returned.
     */
    private static DynamicObject save(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static Set<Long> ids(DynamicObject... objs) {
        Set<Long> ids = new HashSet<>();
        for (DynamicObject o : objs) {
            ids.add(id(o));
        }
        return ids;
    }

    private static long id(DynamicObject o) {
        return o.getLong("id");
    }

    /**
     * BigDecimal.valueOf goes through Double.toString, so 1000 becomes 1000.0 with scale 1 instead
     * of a long binary expansion.
     */
    private static BigDecimal amt(double v) {
        return BigDecimal.valueOf(v);
    }

    /**
     * Strips trailing zeros and prints without an exponent: 1300.0 becomes 1.3E+3 after stripping
     * and 1300 in plain form. null prints as the word null.
     */
    private static String num(BigDecimal v) {
        return v == null ? "null" : v.stripTrailingZeros().toPlainString();
    }

    /**
     * Wraps ParseException in an IllegalArgumentException carrying the bad text, so callers need
     * not declare a checked exception.
     */
    private static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
