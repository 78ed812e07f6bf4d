/*
 * Sets up one balance-model fixture per instance and gives the tests raw access to the balance
 * tables. Field initialisers save the period type, the three 2024 periods, then the org and
 * accounts, and the constructor ties the org to January through its cash init bill. row, log and
 * initLog insert straight into the fi tables with fresh ids from genLongIds, journal saves booked
 * bills through the host API, and rows, years and select read tables back as compact strings that
 * tests compare whole.
 */
package kd.fi.cas.business.balancemodel;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Balance-model test data made through the host API: one org on a monthly period type (Jan to Mar
 * 2024) through its cash init bill, one bank account, one cash account and one currency.
 */
public class BalanceTestData {

    public static final String CASH = "t_cas_balancecash";
    public static final String JOURNAL = "t_cas_balancejournal";
    public static final String STATE = "t_cas_balancestate";
    public static final DBRoute FI = DBRoute.of("fi");

    /**
     * Declared first because period() reads this field and initialisers run top down; placed below
     * jan, the periods would be saved with a null period type.
     */
    public final DynamicObject periodType = save(obj("bd_periodtype", "name", "month"));
    public final DynamicObject jan = period(1);
    public final DynamicObject feb = period(2);
    public final DynamicObject mar = period(3);
    public final DynamicObject org = save(obj("bos_org", "name", "org"));
    public final DynamicObject bank = save(obj("bd_accountbanks", "name", "bank"));
    public final DynamicObject cash = save(obj("cas_accountcash", "name", "cash"));
    public final DynamicObject currency = save(obj("bd_currency", "name", "CNY"));

    public BalanceTestData() {
        // Runs only after every field initialiser, so org and jan already exist when the bill is
        // saved.
        save(obj("cas_cashmgtinit", "org", org, "currentperiod", jan, "isfinishinit", true));
    }

    public static DynamicObject obj(String entity, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        return o;
    }

    public static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    public static Date day(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    public static long id(DynamicObject o) {
        return o.getLong("id");
    }

    public static void useBalanceModel() {
        save(obj("cas_extend_config", "number", "fi.cas.balancemodel", "enable", "1", "configvalue", "true"));
    }

    private DynamicObject period(int month) {
        return period(2024, month);
    }

    /** A period of the org's period type in another year (months 1 to 8). */
    public DynamicObject period(int year, int month) {
        // Months are padded with a literal "0", which is why the range stops at 8: the end date's
        // next month must still be one digit. E.g. period(2024, 2) gives number "2024-02", begin 1
        // Feb, end 1 Mar minus 86400000 ms, i.e. 29 Feb.
        String m = year + "-0" + month;
        Date end = new Date(day(year + "-0" + (month + 1) + "-01").getTime() - 86400000L);
        // row() copies periodyear and periodnumber into FYEAR and FMONTH and the begin and end
        // dates into FSTARTDATE and FENDDATE.
        return save(obj("bd_period", "number", m, "periodtype", periodType, "periodyear", year, "periodnumber", month,
                "begindate", day(m + "-01"), "enddate", end, "isadjustperiod", false));
    }

    /**
     * A new-table row of the org and currency: opening, receipts, payments; the year figures follow
     * the month ones.
     */
    public void row(String table, DynamicObject account, DynamicObject period, double start, double rev, double pay) {
        BigDecimal s = BigDecimal.valueOf(start);
        // Closing is opening plus receipts minus payments, e.g. start 100, rev 30, pay 0 gives
        // 130; the year columns reuse the same opening, closing and movements, and the stroke
        // count and reset/upgrade flags start at 0, with FPAYAMOUNT taking pay before
        // FREVENUEAMOUNT takes rev.
        BigDecimal b = s.add(BigDecimal.valueOf(rev)).subtract(BigDecimal.valueOf(pay));
        DB.execute(FI, "INSERT INTO " + table + " (FID, FORGID, FACCOUNTID, FCURRENCYID, FMONTHSTART, FMONTHBALANCE, FSTARTDATE, FENDDATE, FYEAR, "
                        + "FMONTH, FPAYAMOUNT, FREVENUEAMOUNT, FISRESET, FISUPGRADE, FYEARSTART, FYEARBALANCE, FYEARPAYAMOUNT, FYEARRECAMOUNT, FSTROKE) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '0', '0', ?, ?, ?, ?, 0)",
                new Object[]{DBServiceHelper.genLongIds(table, 1)[0], id(org), id(account), id(currency), s, b, period.getDate("begindate"),
                        period.getDate("enddate"), period.getInt("periodyear"), period.getInt("periodnumber"), pay, rev, s, b, pay, rev});
    }

    /** A pending bill-log row. */
    public void log(String type, DynamicObject account, String bizDate, double amount, boolean debit) {
        // Type "1" puts the account in the cash column and 0 in the bank column, any other type
        // the reverse; fisdo '0' marks the row pending and the debit flag is written as "1" or
        // "0".
        boolean isCash = "1".equals(type);
        DB.execute(FI, "INSERT INTO t_cas_balancelog (fid, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdebit, fisdo, fbalancetype, "
                        + "fbizdate, fcount) VALUES (?, ?, ?, ?, ?, ?, ?, '0', ?, ?, 1)",
                new Object[]{DBServiceHelper.genLongIds("t_cas_balancelog", 1)[0], id(org), isCash ? 0L : id(account), isCash ? id(account) : 0L,
                        id(currency), amount, debit ? "1" : "0", type, day(bizDate)});
    }

    /** A pending init-log row. */
    public void initLog(String type, DynamicObject account, DynamicObject period, String formType, double amount, double yearDebit,
                        double yearCredit) {
        boolean isCash = "1".equals(type);
        // Same split of the account as in log; the row is stamped with the current time and points
        // at the period by its id.
        DB.execute(FI, "INSERT INTO t_cas_balancelog_init (fid, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdo, fcreatdate, "
                        + "fbalancetype, fperiod, fformtype, fyeardebit, fyearcredit) VALUES (?, ?, ?, ?, ?, ?, '0', ?, ?, ?, ?, ?, ?)",
                new Object[]{DBServiceHelper.genLongIds("t_cas_balancelog_init", 1)[0], id(org), isCash ? 0L : id(account),
                        isCash ? id(account) : 0L, id(currency), amount, new Date(), type, id(period), formType, yearDebit, yearCredit});
    }

    /** A booked journal (cas_cashjournal, cas_bankjournal) or statement (cas_bankstatement) row. */
    public void journal(String entity, DynamicObject account, String date, double debit, double credit) {
        Date d = day(date);
        // Picks the period by date: before 1 Feb (earlier dates included) is January, before 1 Mar
        // is February, anything later March, e.g. "2024-02-05" goes to February.
        DynamicObject period = d.before(feb.getDate("begindate")) ? jan : d.before(mar.getDate("begindate")) ? feb : mar;
        // The bill number is the entity plus the date text, so two bills of one entity on one day
        // share a number; cash journals take the account as accountcash, others as accountbank,
        // and statements carry the date as bizdate rather than bookdate.
        save(obj(entity, "billno", entity + date, "org", org, "cas_cashjournal".equals(entity) ? "accountcash" : "accountbank", account,
                "currency", currency, "debitamount", BigDecimal.valueOf(debit), "creditamount", BigDecimal.valueOf(credit),
                "cas_bankstatement".equals(entity) ? "bizdate" : "bookdate", d, "period", period));
    }

    /**
     * The table's rows, earliest first, as "month:start>balance +receipts-payments #strokes" joined
     * with " | ".
     */
    public static String rows(String table) {
        // Ordered by start date, so rows read month by month; an empty table yields the empty
        // string.
        return String.join(" | ", select("SELECT fmonth, fmonthstart, fmonthbalance, frevenueamount, fpayamount, fstroke FROM " + table
                + " ORDER BY fstartdate", "%s:%s>%s +%s-%s #%s"));
    }

    /** The table's year figures, earliest first, as "month:yearstart>yearbalance +receipts-payments". */
    public static String years(String table) {
        return String.join(" | ", select("SELECT fmonth, fyearstart, fyearbalance, fyearrecamount, fyearpayamount FROM " + table
                + " ORDER BY fstartdate", "%s:%s>%s +%s-%s"));
    }

    /** Rows of a query, each formatted with its columns in order (amounts without trailing zeros). */
    public static List<String> select(String sql, String format) {
        List<String> result = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", FI, sql, new Object[0])) {
            for (Row row : ds) {
                // One argument per selected column, so the format needs as many %s as the query
                // has columns; String.format ignores extra arguments but throws on too few.
                Object[] values = new Object[row.getRowMeta().getFieldNames().length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = text(row.get(i));
                }
                result.add(String.format(format, values));
            }
        }
        return result;
    }

    public static String text(Object value) {
        // toPlainString keeps e.g. 130.00 as "130" instead of "1.3E+2", and a null column becomes
        // the text "null", which the service tests match.
        return value instanceof BigDecimal ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value);
    }
}
