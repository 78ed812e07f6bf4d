/*
 * Reconciles an org's cash and bank journals with the general ledger for one period, currency by
 * currency. getCheckWithGL builds the journal side of each pair of currency-to-amount maps from
 * the cashier initialisation balances (addInit) plus debit minus credit of every journal row
 * booked before the cut-off date (addJournal). It builds the ledger side by summing gl_balance end
 * balances of accounts flagged cash or bank. compare then walks the union of currencies in each
 * pair and adds one message per mismatch, naming the currency through a query and printing the
 * amounts to two decimals.
 */
package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 出纳与总账对账
 */
public class GLBusinessHelper {

    private static final Log log = LogFactory.getLog(GLBusinessHelper.class);

    /**
     * 按币别比较组织本期现金日记账、银行日记账与总账现金类、银行类科目（bd_accountview.iscash / isbank）
     * 的期末余额（gl_balance），每个不平的币别一条提示；全部平衡时返回空列表。
     * 日记账期末余额 = 出纳初始化期初余额 + 期末前全部日记账借方 - 贷方。
     *
     * @param checkOccur 调用方只传 false：只比较期末余额
     */
    public static List<String> getCheckWithGL(Long orgId, Long periodId, boolean checkOccur) {
        List<String> errorMsgs = new ArrayList<>(4);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id, enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            errorMsgs.add(ResManager.loadKDString("结账期间不存在，无法与总账对账。", "GLBusinessHelper_0", "fi-cas-business", new Object[0]));
            return errorMsgs;
        }
        // This value is the strict upper bound for bookdate in addJournal, so only rows booked
        // before it are counted.
        Date endDate = DateUtils.getNextDay(DateUtils.truncateDate(period.getDate("enddate")), 1);

        Map<Long, BigDecimal> cashJournal = new HashMap<>(8);
        Map<Long, BigDecimal> bankJournal = new HashMap<>(8);
        DynamicObject cashInit = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit",
                "id, org, entrycash, entrycash.cash_currency, entrycash.cash_balance, entrybank, entrybank.bank_currency, entrybank.bank_journalbalance",
                new QFilter[]{new QFilter("org", "=", orgId)});
        // Without an initialisation record the journal balance starts at zero, and only journal
        // rows count.
        if (cashInit != null) {
            addInit(cashJournal, cashInit.getDynamicObjectCollection("entrycash"), "cash_currency", "cash_balance");
            addInit(bankJournal, cashInit.getDynamicObjectCollection("entrybank"), "bank_currency", "bank_journalbalance");
        }
        addJournal(cashJournal, "cas_cashjournal", orgId, endDate);
        addJournal(bankJournal, "cas_bankjournal", orgId, endDate);

        Map<Long, BigDecimal> cashGL = new HashMap<>(8);
        Map<Long, BigDecimal> bankGL = new HashMap<>(8);
        Set<Long> cashAccounts = new HashSet<>(8);
        Set<Long> bankAccounts = new HashSet<>(8);
        // Every account view is read with no filter; an account flagged both iscash and isbank
        // counts as cash only, because the else-if skips the bank test.
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id, iscash, isbank", new QFilter[0])) {
            if (account.getBoolean("iscash")) {
                cashAccounts.add(account.getLong("id"));
            } else if (account.getBoolean("isbank")) {
                bankAccounts.add(account.getLong("id"));
            }
        }
        DynamicObjectCollection glBalances = QueryServiceHelper.query("gl_balance", "id, account, currency, endbalance",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)});
        for (DynamicObject balance : glBalances) {
            long accountId = balance.getLong("account");
            // Balances on accounts in neither set are dropped; accounts of the same currency add
            // up, so 100 on one cash account and 50 on another give cash 150 for that currency.
            Map<Long, BigDecimal> target = cashAccounts.contains(accountId) ? cashGL : bankAccounts.contains(accountId) ? bankGL : null;
            if (target != null) {
                target.merge(balance.getLong("currency"), nvl(balance.getBigDecimal("endbalance")), BigDecimal::add);
            }
        }

        compare(errorMsgs, ResManager.loadKDString("现金日记账", "GLBusinessHelper_1", "fi-cas-business", new Object[0]), cashJournal, cashGL);
        compare(errorMsgs, ResManager.loadKDString("银行日记账", "GLBusinessHelper_2", "fi-cas-business", new Object[0]), bankJournal, bankGL);
        log.info("[getCheckWithGL]org：{}，period：{}，result：{}", orgId, periodId, errorMsgs);
        return errorMsgs;
    }

    private static void compare(List<String> errorMsgs, String journalName, Map<Long, BigDecimal> journal, Map<Long, BigDecimal> gl) {
        // The TreeSet orders currencies by id so messages come out in a stable order. The union
        // makes a currency found on only one side compare against zero: a journal balance of 30
        // with no ledger row reports 30 against 0.
        Set<Long> currencyIds = new TreeSet<>(journal.keySet());
        currencyIds.addAll(gl.keySet());
        for (Long currencyId : currencyIds) {
            BigDecimal journalAmt = journal.getOrDefault(currencyId, BigDecimal.ZERO);
            BigDecimal glAmt = gl.getOrDefault(currencyId, BigDecimal.ZERO);
            // compareTo ignores scale, so 100.0 and 100.00 count as equal, unlike equals.
            if (journalAmt.compareTo(glAmt) != 0) {
                errorMsgs.add(StringUtils.formatMessage(ResManager.loadKDString("{0}（币别：{1}）期末余额{2}与总账期末余额{3}不一致。",
                        "GLBusinessHelper_3", "fi-cas-business", new Object[0]), journalName, getCurrencyName(currencyId), format(journalAmt), format(glAmt)));
            }
        }
    }

    /**
     * Entries without a currency are skipped, a null balance adds zero, and repeated currencies
     * add up.
     */
    private static void addInit(Map<Long, BigDecimal> journal, DynamicObjectCollection entries, String currencyField, String balanceField) {
        for (DynamicObject entry : entries) {
            DynamicObject currency = entry.getDynamicObject(currencyField);
            if (currency != null) {
                journal.merge(currency.getLong("id"), nvl(entry.getBigDecimal(balanceField)), BigDecimal::add);
            }
        }
    }

    /**
     * Every row of the org before the cut-off counts, with no start date, so together with the
     * initial balance the map holds a running end balance.
     */
    private static void addJournal(Map<Long, BigDecimal> journal, String entityName, Long orgId, Date endDate) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id, currency, debitamount, creditamount",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookdate", "<", endDate)});
        for (DynamicObject row : rows) {
            // Net movement per row: debit 200 and credit 50 add 150, and a null side counts as
            // zero.
            BigDecimal amt = nvl(row.getBigDecimal("debitamount")).subtract(nvl(row.getBigDecimal("creditamount")));
            journal.merge(row.getLong("currency"), amt, BigDecimal::add);
        }
    }

    /**
     * Runs one query per reported currency; a missing currency record falls back to showing the
     * id.
     */
    private static String getCurrencyName(Long currencyId) {
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id, name", new QFilter[]{new QFilter("id", "=", currencyId)});
        return currency == null ? String.valueOf(currencyId) : currency.getString("name");
    }

    /**
     * Rounds only for display, so 12.345 becomes 12.35; compare tests the unrounded amounts.
     */
    private static String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal nvl(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }
}
