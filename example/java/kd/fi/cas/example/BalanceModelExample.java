/*
 * Seeds a three-month calendar, one org, a bank account, a cash account, an opening bank balance
 * and some journals. It then drives the balance-model services in a fixed order and prints the
 * journal and cash balance tables after each step. The static fields filled by seed are read by
 * every helper, so seed must run before anything else in run. In this file, bank work uses type
 * "2" and cash work uses type "1": the log rows, calculateLog, reset, reCalculate and the query
 * parameters all pair up that way. The remaining helpers build entities, persist them, parse dates
 * and format the printed output.
 */
package kd.fi.cas.example;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.calculate.service.CalculateBalanceServiceService;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.BalanceOccurDataService;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.up.HisBalanceModelUpService;

/**
 * The balance model: one org on a monthly calendar (Jan to Mar 2024) with a bank account and
 * a cash account. Its old balance table is upgraded into the new model, then bill logs, init
 * openings, resets and a recalculation change the balances, which the queries read back.
 */
public class BalanceModelExample {

    /**
     * Route for every raw SQL insert and query here; the balance tables are read through it rather
     * than through entities.
     */
    private static final DBRoute FI = DBRoute.of("fi");

    private static DynamicObject org;
    private static DynamicObject bank;
    private static DynamicObject cash;
    private static DynamicObject currency;
    /**
     * Holds Jan, Feb and Mar 2024 at indexes 0 to 2; journal picks one by the month digits of its
     * date.
     */
    private static DynamicObject[] periods;

    /**
     * Each step prints before the next one changes the tables, so the order of the blocks is the
     * order of the printed lines.
     */
    static void run() throws Throwable {
        seed();
        CalculateBalanceServiceService calculate = CalculateBalanceServiceService.getInstance();
        Set<Long> orgIds = Collections.singleton(org.getLong("id"));

        // Only the success flag of the upgrade result is kept. The bank table printed beside it is
        // read after the upgrade; the seeded January opening behind it is 100 + 30 - 0 = 130.
        boolean upgraded = new HisBalanceModelUpService().afterExecuteSqlWithResult("1.0", "cas", "fi", "balancemodel.sql").isSuccess();
        System.out.println("upgrade (HisBalanceModelUpService): success=" + upgraded + "; bank journal balances " + rows("t_cas_balancejournal"));

        journal("cas_bankjournal", bank, "2024-02-20", 5);
        // Log row matching the 5 debit booked just above on 2024-02-20: bank account set, cash
        // account 0, balance type '2', count 1.
        DB.execute(FI, "INSERT INTO t_cas_balancelog (fid, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdebit, fisdo, "
                        + "fbalancetype, fbizdate, fcount) VALUES (?, ?, ?, 0, ?, 5, '1', '0', '2', ?, 1)",
                new Object[]{DBServiceHelper.genLongIds("t_cas_balancelog", 1)[0], org.getLong("id"), bank.getLong("id"), currency.getLong("id"),
                        day("2024-02-20")});
        calculate.calculateLog("2");
        // The same single log row is processed a second time, so the printed rows show whether a
        // repeated pass alters the balances.
        calculate.calculateLog("2");
        System.out.println("balance log apply (calculateLog \"2\", twice): " + rows("t_cas_balancejournal"));

        // Init log for the cash account: 500 in January (periods[0]), form type INIT_CASH, year
        // debit and credit 0, bank account 0.
        DB.execute(FI, "INSERT INTO t_cas_balancelog_init (fid, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdo, fcreatdate, "
                        + "fbalancetype, fperiod, fformtype, fyeardebit, fyearcredit) VALUES (?, ?, 0, ?, ?, 500, '0', ?, '1', ?, 'INIT_CASH', 0, 0)",
                new Object[]{DBServiceHelper.genLongIds("t_cas_balancelog_init", 1)[0], org.getLong("id"), cash.getLong("id"),
                        currency.getLong("id"), new Date(), periods[0].getLong("id")});
        calculate.doInitOrAntiInit();
        System.out.println("init apply (doInitOrAntiInit): cash balances " + rows("t_cas_balancecash"));

        // Reset bill in status C with an 800 cash opening from February (periods[1]). Its entry is
        // added before the single save, so both are stored together.
        DynamicObject reset = obj("cas_resetinitbalance", "billno", "RESET-1", "org", org, "billstatus", "C", "resetinitbalperiod", periods[1]);
        reset.getDynamicObjectCollection("entryentity").add(obj("cas_resetinitbalance_entry", "type", "cash", "cash_accountcash", cash,
                "currency", currency, "initbalance", new BigDecimal("800"), "discarded", false));
        save(reset);
        // Reset for type "1" over the one org. doInitOrAntiInit runs straight after it, and only
        // then are the cash rows printed.
        BalanceModelBalanceHelper.reset("1", orgIds, null);
        calculate.doInitOrAntiInit();
        System.out.println("reset re-logging (BalanceModelBalanceHelper.reset, then doInitOrAntiInit): cash balances " + rows("t_cas_balancecash"));

        journal("cas_cashjournal", cash, "2024-01-15", 50);
        // Start and end are both 2024-01-01; the 50 cash debit dated 2024-01-15 is booked just
        // before this request.
        RequestBalanceParameter recalc = param("1", "2024-01-01", "2024-01-01");
        calculate.reCalculate(recalc);
        // Captured before the next doInitOrAntiInit, so the print shows the table both right after
        // reCalculate and after that extra pass.
        String recalculated = rows("t_cas_balancecash");
        calculate.doInitOrAntiInit();
        System.out.println("recalculate (reCalculate \"1\" from 2024-01-01): cash balances " + recalculated
                + "; after its reset logs are applied " + rows("t_cas_balancecash"));

        List<String> balances = new ArrayList<>();
        // Sends one fresh request per query type, all for the bank between 2024-02-15 and
        // 2024-02-25. Only the first response and its month-start figure are printed, so the list
        // compares the types on that one value.
        for (BalanceQueryType queryType : BalanceQueryType.values()) {
            ResponseBalances row = BalanceDataService.getInstance()
                    .getBalances(Collections.singletonList(param("2", "2024-02-15", "2024-02-25")), queryType).get(0);
            balances.add(queryType + "=" + text(row.getBalance().getMonthStart()));
        }
        System.out.println("balance query (getBalances, bank journal 2024-02-15..25): " + balances);

        List<OccurDataInfo> occurs = BalanceOccurDataService.getInstance().buildOccurDatas(
                Collections.singletonList(param("2", "2024-02-01", "2024-02-29")));
        // Only the first value of the summed map is read; an empty map would throw
        // NoSuchElementException here.
        OccurDataInfo sum = BalanceOccurDataService.getInstance().sumOccurDatas(occurs).values().iterator().next();
        System.out.println("movement query (buildOccurDatas/sumOccurDatas, bank journal Feb): " + occurs.size() + " bills, debit "
                + text(sum.getDebitamount()) + ", credit " + text(sum.getCreditamount()) + ", count " + sum.getCount());
    }

    private static void seed() {
        // The period type is saved first so each period can reference it.
        DynamicObject periodType = save(obj("bd_periodtype", "name", "month"));
        periods = new DynamicObject[3];
        for (int m = 1; m <= 3; m++) {
            // The number is "2024-0" + m, which reads right only for single-digit months. The end
            // date is the next month's first day minus 86400000 ms: m = 1 gives 2024-02-01 minus a
            // day, 2024-01-31, and m = 3 uses 2024-04-01 to get 2024-03-31.
            periods[m - 1] = save(obj("bd_period", "number", "2024-0" + m, "periodtype", periodType, "periodyear", 2024, "periodnumber", m,
                    "begindate", day("2024-0" + m + "-01"), "enddate", new Date(day("2024-0" + (m + 1) + "-01").getTime() - 86400000L),
                    "isadjustperiod", false));
        }
        org = save(obj("bos_org", "name", "Example org"));
        bank = save(obj("bd_accountbanks", "name", "Example bank account"));
        cash = save(obj("cas_accountcash", "name", "Example cash account"));
        currency = save(obj("bd_currency", "name", "CNY"));
        save(obj("cas_cashmgtinit", "org", org, "currentperiod", periods[0], "isfinishinit", true));
        save(obj("cas_extend_config", "number", "fi.cas.balancemodel", "enable", "1", "configvalue", "true"));
        // Old-model bank balance for January: start 100, debit 30, credit 0, so the month and year
        // balances are 100 + 30 - 0 = 130. This is the old data in place when run calls the
        // upgrade.
        save(obj("cas_journalbalance", "org", org, "accountbank", bank, "currency", currency, "type", "2", "period", periods[0],
                "monthstart", new BigDecimal("100"), "monthdebit", new BigDecimal("30"), "monthcredit", BigDecimal.ZERO,
                "monthbalance", new BigDecimal("130"), "yearstart", new BigDecimal("100"), "yearbalance", new BigDecimal("130"),
                "yeardebit", new BigDecimal("30"), "yearcredit", BigDecimal.ZERO));
        // A second row written straight by SQL, with fixed id 1 and only org and type "2" set,
        // next to the entity saved above.
        DB.execute(FI, "INSERT INTO T_CAS_JournalBalance (fid, forgid, ftype) VALUES (?, ?, ?)", new Object[]{1L, org.getLong("id"), "2"});
        // The January 30 debit equals the monthdebit of the seeded balance; the February 10 debit
        // has no old-model balance row.
        journal("cas_bankjournal", bank, "2024-01-10", 30);
        journal("cas_bankjournal", bank, "2024-02-10", 10);
    }

    /**
     * Saves one debit-only journal. The bill number is the entity plus the date, so two journals
     * of one entity on one date share a number.
     */
    private static void journal(String entity, DynamicObject account, String date, double debit) {
        Date d = day(date);
        // The month digits pick the period: "2024-02-20" gives "02", index 1, February. A month
        // outside 01 to 03 runs off the array.
        DynamicObject period = periods[Integer.parseInt(date.substring(5, 7)) - 1];
        // Cash journals carry the account under accountcash; every other entity carries it under
        // accountbank.
        save(obj(entity, "billno", entity + "-" + date, "org", org, "cas_cashjournal".equals(entity) ? "accountcash" : "accountbank", account,
                "currency", currency, "debitamount", BigDecimal.valueOf(debit), "creditamount", BigDecimal.ZERO, "bookdate", d, "period", period));
    }

    /**
     * Builds a one-org request for the given type and date range.
     */
    private static RequestBalanceParameter param(String type, String start, String end) {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setType(type);
        param.setOrgIds(Collections.singleton(org.getLong("id")));
        param.setStartDate(day(start));
        param.setEndDate(day(end));
        return param;
    }

    private static String rows(String table) {
        List<String> rows = new ArrayList<>();
        // Each table named must have these five columns and fstartdate; rows come back in
        // start-date order.
        try (DataSet ds = DB.queryDataSet("example", FI, "SELECT fmonth, fmonthstart, fmonthbalance, frevenueamount, fpayamount FROM " + table
                + " ORDER BY fstartdate", new Object[0])) {
            for (Row row : ds) {
                // Each row prints as month:start>balance +revenue-pay, so start 100, balance 130,
                // revenue 30 and pay 0 show as 100>130 +30-0 after the month. Rows are joined with
                // " | ", and an empty table gives an empty string.
                rows.add(row.get(0) + ":" + text(row.get(1)) + ">" + text(row.get(2)) + " +" + text(row.get(3)) + "-" + text(row.get(4)));
            }
        }
        return String.join(" | ", rows);
    }

    private static String text(Object value) {
        // A BigDecimal drops trailing zeros and exponent form, so 130.00 prints as 130 and 1E+2 as
        // 100. Anything else, null included, goes through String.valueOf.
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }

    private static DynamicObject obj(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        // Arguments are name/value pairs. An odd count throws on the missing value, and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    /**
     * Returns the object it saved, so a call can be chained and its id read later.
     */
    private static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    private static Date day(String text) {
        try {
            // Uses a new formatter per call. A bad date surfaces as IllegalArgumentException
            // carrying the text.
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }
}
