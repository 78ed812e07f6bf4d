/*
 * Builds the records each close-period test needs, saving them through BusinessDataServiceHelper
 * and SaveServiceHelper. The field initialisers run before the constructor body, so the org,
 * currency, period, cash account and unsaved bank account already exist when the constructor wires
 * them into the reconciliation and cash-management init records. Tests then add bank journals,
 * bank statements, cash journals, general-ledger balances and check items through the instance
 * methods. All of them share the static obj/save/row/set helpers, which take field values as
 * alternating name/value pairs.
 */
package kd.fi.cas.business.closeperiod;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.cas.business.closeperiod.plugin.CheckWithFinishInitPlugin;
import kd.fi.cas.business.closeperiod.plugin.CheckWithGLPlugin;

/**
 * Close-period test data, stored through the host API: one org with one CNY bank account and one cash account, bank
 * reconciliation enabled and initialised in period 2024-01, cash management current in 2024-01.
 */
public final class ClosePeriodTestData {

    public final DynamicObject org = save("bos_org", "number", "A01", "name", "Org A");
    public final DynamicObject cny = save("bd_currency", "number", "CNY", "name", "CNY");
    public final DynamicObject period = save("bd_period", "begindate", date("2024-01-01"), "enddate", date("2024-01-31"));
    /**
     * The bank account is only created here, not saved, because the constructor must add its
     * currency row before the first save.
     */
    public final DynamicObject bank = obj("bd_accountbanks", "bankaccountnumber", "6222-0001");
    public final DynamicObject cash = save("cas_accountcash", "number", "C01");
    public final DynamicObject recInit;
    public final DynamicObject cashInit;

    /** Statement and bank journal both open at 1000; cash opens at 200. */
    public ClosePeriodTestData() {
        // The account's currency is a multi-valued field, so CNY goes into a new row of the
        // "currency" collection under fbasedataid.
        bank.getDynamicObjectCollection("currency").addNew().set("fbasedataid", cny);
        save(bank);
        // This record marks reconciliation as enabled for the org in the period. Deleting it is
        // how a test turns reconciliation off.
        save("cas_rec_edc", "org", org, "recperiod", period);
        // Reconciliation init is finished in the period with a statement opening balance of 1000.
        // cashInit below opens the bank journal at the same 1000, so an empty data set starts
        // balanced.
        recInit = obj("cas_rec_init", "org", org, "initperiod", period, "isfinishinit", true);
        row(recInit, "entrybank", "bank_accountbank", bank, "bank_currency", cny, "bank_statementbalance", 1000);
        save(recInit);
        cashInit = obj("cas_cashmgtinit", "org", org, "currentperiod", period, "isfinishinit", true);
        row(cashInit, "entrybank", "bank_accountbank", bank, "bank_currency", cny, "bank_journalbalance", 1000);
        row(cashInit, "entrycash", "cash_accountcash", cash, "cash_currency", cny, "cash_balance", 200);
        save(cashInit);
    }

    public long orgId() {
        return org.getLong("id");
    }

    public long periodId() {
        return period.getLong("id");
    }

    /**
     * Adds one bank journal line on the fixture's bank account in CNY. checked sets ischeck, which
     * the reconciliation checks use to tell matched lines from unmatched ones.
     */
    public void journal(String day, int debit, int credit, boolean checked) {
        save("cas_bankjournal", "org", org, "accountbank", bank, "currency", cny, "bookdate", date(day),
                "debitamount", debit, "creditamount", credit, "ischeck", checked);
    }

    /**
     * Same as journal but for a bank statement line; the date goes into bizdate, not bookdate.
     */
    public void statement(String day, int debit, int credit, boolean checked) {
        save("cas_bankstatement", "org", org, "accountbank", bank, "currency", cny, "bizdate", date(day),
                "debitamount", debit, "creditamount", credit, "ischeck", checked);
    }

    /**
     * Cash journal lines have no ischeck flag, so only debit and credit on the cash account are
     * recorded.
     */
    public void cashJournal(String day, int debit, int credit) {
        save("cas_cashjournal", "org", org, "accountcash", cash, "currency", cny, "bookdate", date(day),
                "debitamount", debit, "creditamount", credit);
    }

    /** The ledger's ending balances of the period on a cash account (1001) and a bank account (1002). */
    public void ledger(int cashEnd, int bankEnd) {
        // Each call saves two new ledger accounts, so calling this twice in one test yields
        // duplicate 1001/1002 accounts.
        DynamicObject cashAccount = save("bd_accountview", "number", "1001", "iscash", true);
        DynamicObject bankAccount = save("bd_accountview", "number", "1002", "isbank", true);
        save("gl_balance", "org", org, "period", period, "account", cashAccount, "currency", cny, "endbalance", cashEnd);
        save("gl_balance", "org", org, "period", period, "account", bankAccount, "currency", cny, "endbalance", bankEnd);
    }

    /** The app and its two registered check items. */
    public void checkItems(boolean enableGL) {
        DynamicObject app = save("bos_devportal_bizapp", "number", "cas");
        save("fcm_checkitem", "bizapp", app, "number", "4.1-CheckWithFinishInitChecker", "name", "finish init",
                "pluginclass", CheckWithFinishInitPlugin.class.getName(), "enable", true);
        save("fcm_checkitem", "bizapp", app, "number", "4.2-CheckWithGLChecker", "name", "with GL",
                "pluginclass", CheckWithGLPlugin.class.getName(), "enable", enableGL);
    }

    /**
     * Creates a new entity instance and fills it without saving, for records that need rows added
     * before their save.
     */
    public static DynamicObject obj(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        set(obj, values);
        return obj;
    }

    /**
     * Shorthand for obj followed by save. The returned object is the one passed to
     * SaveServiceHelper, which is how callers read back its id.
     */
    public static DynamicObject save(String entity, Object... values) {
        return save(obj(entity, values));
    }

    public static DynamicObject save(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /**
     * Appends one row to the named entry collection and fills it with the given pairs.
     */
    public static void row(DynamicObject obj, String entry, Object... values) {
        set(obj.getDynamicObjectCollection(entry).addNew(), values);
    }

    /**
     * values holds name/value pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String name throws ClassCastException.
     */
    private static void set(DynamicObject obj, Object... values) {
        for (int i = 0; i < values.length; i += 2) {
            Object v = values[i + 1];
            // Integer values become BigDecimal, so a literal 1000 is stored as amount 1000. Other
            // values, including BigDecimal and null, pass through unchanged.
            obj.set((String) values[i], v instanceof Integer ? new BigDecimal((Integer) v) : v);
        }
    }

    /**
     * Parses yyyy-MM-dd in the default time zone with a new formatter on each call. Text that
     * cannot be parsed is rethrown as IllegalArgumentException carrying the input.
     */
    public static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (ParseException e) {
            throw new IllegalArgumentException(day, e);
        }
    }
}
