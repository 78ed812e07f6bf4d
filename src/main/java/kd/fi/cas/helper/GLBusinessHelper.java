package kd.fi.cas.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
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
import kd.fi.cas.util.StringUtils;

/**
 * 出纳与总账对账
 */
public class GLBusinessHelper {

    private static final Log log = LogFactory.getLog(GLBusinessHelper.class);

    private static final int DEBIT = 0;
    private static final int CREDIT = 1;
    private static final int END = 2;

    /**
     * 按币别比较组织本期现金日记账、银行日记账与总账现金类、银行类科目（bd_accountview.iscash / isbank）
     * 的余额（gl_balance），每个不平的币别一条提示；全部平衡时返回空列表。
     * 日记账期末余额 = 出纳初始化期初余额 + 期末前全部日记账借方 - 贷方。
     *
     * @param checkOccur 是否同时比较本期借方、贷方发生额
     */
    public static List<String> getCheckWithGL(Long orgId, Long periodId, boolean checkOccur) {
        List<String> errorMsgs = new ArrayList<>(4);
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id, begindate, enddate",
                new QFilter[]{new QFilter("id", "=", periodId)});
        if (period == null) {
            errorMsgs.add(ResManager.loadKDString("结账期间不存在，无法与总账对账。", "GLBusinessHelper_0", "fi-cas-business", new Object[0]));
            return errorMsgs;
        }
        Date beginDate = truncate(period.getDate("begindate"), 0);
        Date endDate = truncate(period.getDate("enddate"), 1);

        Map<Long, BigDecimal[]> cashJournal = new HashMap<>(8);
        Map<Long, BigDecimal[]> bankJournal = new HashMap<>(8);
        DynamicObject cashInit = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit",
                "id, org, entrycash, entrycash.cash_currency, entrycash.cash_balance, entrybank, entrybank.bank_currency, entrybank.bank_journalbalance",
                new QFilter[]{new QFilter("org", "=", orgId)});
        if (cashInit != null) {
            addInit(cashJournal, cashInit.getDynamicObjectCollection("entrycash"), "cash_currency", "cash_balance");
            addInit(bankJournal, cashInit.getDynamicObjectCollection("entrybank"), "bank_currency", "bank_journalbalance");
        }
        addJournal(cashJournal, "cas_cashjournal", orgId, beginDate, endDate);
        addJournal(bankJournal, "cas_bankjournal", orgId, beginDate, endDate);

        Map<Long, BigDecimal[]> cashGL = new HashMap<>(8);
        Map<Long, BigDecimal[]> bankGL = new HashMap<>(8);
        Set<Long> cashAccounts = new HashSet<>(8);
        Set<Long> bankAccounts = new HashSet<>(8);
        for (DynamicObject account : QueryServiceHelper.query("bd_accountview", "id, iscash, isbank", new QFilter[0])) {
            if (account.getBoolean("iscash")) {
                cashAccounts.add(account.getLong("id"));
            } else if (account.getBoolean("isbank")) {
                bankAccounts.add(account.getLong("id"));
            }
        }
        DynamicObjectCollection glBalances = QueryServiceHelper.query("gl_balance", "id, account, currency, debit, credit, endbalance",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("period", "=", periodId)});
        for (DynamicObject balance : glBalances) {
            long accountId = balance.getLong("account");
            Map<Long, BigDecimal[]> target = cashAccounts.contains(accountId) ? cashGL : bankAccounts.contains(accountId) ? bankGL : null;
            if (target != null) {
                BigDecimal[] amounts = getAmounts(target, balance.getLong("currency"));
                amounts[DEBIT] = amounts[DEBIT].add(nvl(balance.getBigDecimal("debit")));
                amounts[CREDIT] = amounts[CREDIT].add(nvl(balance.getBigDecimal("credit")));
                amounts[END] = amounts[END].add(nvl(balance.getBigDecimal("endbalance")));
            }
        }

        compare(errorMsgs, ResManager.loadKDString("现金日记账", "GLBusinessHelper_1", "fi-cas-business", new Object[0]), cashJournal, cashGL, checkOccur);
        compare(errorMsgs, ResManager.loadKDString("银行日记账", "GLBusinessHelper_2", "fi-cas-business", new Object[0]), bankJournal, bankGL, checkOccur);
        log.info("[getCheckWithGL]org：{}，period：{}，result：{}", orgId, periodId, errorMsgs);
        return errorMsgs;
    }

    private static void compare(List<String> errorMsgs, String journalName, Map<Long, BigDecimal[]> journal, Map<Long, BigDecimal[]> gl, boolean checkOccur) {
        Set<Long> currencyIds = new TreeSet<>(journal.keySet());
        currencyIds.addAll(gl.keySet());
        for (Long currencyId : currencyIds) {
            BigDecimal[] journalAmts = getAmounts(journal, currencyId);
            BigDecimal[] glAmts = getAmounts(gl, currencyId);
            String currencyName = getCurrencyName(currencyId);
            if (journalAmts[END].compareTo(glAmts[END]) != 0) {
                errorMsgs.add(StringUtils.formatMessage(ResManager.loadKDString("{0}（币别：{1}）期末余额{2}与总账期末余额{3}不一致。",
                        "GLBusinessHelper_3", "fi-cas-business", new Object[0]), journalName, currencyName, format(journalAmts[END]), format(glAmts[END])));
            }
            if (checkOccur && (journalAmts[DEBIT].compareTo(glAmts[DEBIT]) != 0 || journalAmts[CREDIT].compareTo(glAmts[CREDIT]) != 0)) {
                errorMsgs.add(StringUtils.formatMessage(ResManager.loadKDString("{0}（币别：{1}）本期借方{2}、贷方{3}与总账借方{4}、贷方{5}不一致。",
                        "GLBusinessHelper_4", "fi-cas-business", new Object[0]), journalName, currencyName,
                        format(journalAmts[DEBIT]), format(journalAmts[CREDIT]), format(glAmts[DEBIT]), format(glAmts[CREDIT])));
            }
        }
    }

    private static void addInit(Map<Long, BigDecimal[]> journal, DynamicObjectCollection entries, String currencyField, String balanceField) {
        for (DynamicObject entry : entries) {
            DynamicObject currency = entry.getDynamicObject(currencyField);
            if (currency != null) {
                BigDecimal[] amounts = getAmounts(journal, currency.getLong("id"));
                amounts[END] = amounts[END].add(nvl(entry.getBigDecimal(balanceField)));
            }
        }
    }

    private static void addJournal(Map<Long, BigDecimal[]> journal, String entityName, Long orgId, Date beginDate, Date endDate) {
        DynamicObjectCollection rows = QueryServiceHelper.query(entityName, "id, currency, debitamount, creditamount, bookdate",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("bookdate", "<", endDate)});
        for (DynamicObject row : rows) {
            BigDecimal[] amounts = getAmounts(journal, row.getLong("currency"));
            BigDecimal debit = nvl(row.getBigDecimal("debitamount"));
            BigDecimal credit = nvl(row.getBigDecimal("creditamount"));
            amounts[END] = amounts[END].add(debit).subtract(credit);
            if (!row.getDate("bookdate").before(beginDate)) {
                amounts[DEBIT] = amounts[DEBIT].add(debit);
                amounts[CREDIT] = amounts[CREDIT].add(credit);
            }
        }
    }

    private static BigDecimal[] getAmounts(Map<Long, BigDecimal[]> map, Long currencyId) {
        return map.computeIfAbsent(currencyId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
    }

    private static String getCurrencyName(Long currencyId) {
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id, name", new QFilter[]{new QFilter("id", "=", currencyId)});
        return currency == null ? String.valueOf(currencyId) : currency.getString("name");
    }

    private static String format(BigDecimal amount) {
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static BigDecimal nvl(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }

    private static Date truncate(Date date, int days) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        cal.add(Calendar.DATE, days);
        return cal.getTime();
    }
}
