/*
 * Builds unsaved reconciliation rows for each org in orgList, one per account-and-currency entry
 * of the org's finished reconciliation init. calc drives calcOrg for each org. calcOrg loads both
 * inits, takes the start day from the init period and the end period from getEndPeriod, and then
 * sums journals and statements for each pair. An org that cannot be computed gets messages in
 * errorMsgs and no rows, and the other orgs still go on. Set orgList and orgDynamic before calling
 * calc.
 */
package kd.fi.cas.business.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.errorcode.CasErrorCode;
import kd.fi.cas.util.DateUtils;

/**
 * 余额调节表计算：按组织、银行账户、币别，用已存的日记账与对账单算出截至出纳当前期间末的
 * 日记账余额、对账单余额，以及各自按对方未达账项调整后的余额（cas_balanceadjust 行，不保存）。
 * <p>
 * 日记账余额 = 出纳初始化（cas_cashmgtinit）银行日记账期初 + 期末前的银行日记账借方 - 贷方；
 * 对账单余额 = 对账初始化（cas_rec_init）对账单期初 + 启用期间起至期末的对账单贷方 - 借方（对账单贷方为收款）；
 * 调整后日记账余额 = 日记账余额 + 未勾对对账单（贷方 - 借方）；
 * 调整后对账单余额 = 对账单余额 + 未勾对日记账（借方 - 贷方）。
 */
public class BalanceCalculateService {

    private static final Log log = LogFactory.getLog(BalanceCalculateService.class);

    /**
     * These defaults let calc run with an empty list when the setter is never called; the setter
     * turns null into the same empty default.
     */
    private List<Long> orgList = new ArrayList<>(10);

    /**
     * 组织对应的终结清结账记录，可为空；记录上有结账期间（period）时按该期间末计算。
     */
    private Map<Long, DynamicObject> orgDynamic = new HashMap<>(16);

    /**
     * Each org id maps to its messages; one org may collect several.
     */
    private Map<Long, List<String>> errorMsgs = new HashMap<>(16);

    public void setOrgList(List<Long> orgList) {
        this.orgList = orgList == null ? new ArrayList<>(10) : orgList;
    }

    public void setOrgDynamic(Map<Long, DynamicObject> orgDynamic) {
        this.orgDynamic = orgDynamic == null ? new HashMap<>(16) : orgDynamic;
    }

    public Map<Long, List<String>> getErrorMsgs() {
        return errorMsgs;
    }

    public List<DynamicObject> calc() {
        // Reset on every call, so getErrorMsgs shows only the last run.
        errorMsgs = new HashMap<>(16);
        List<DynamicObject> adjustList = new ArrayList<>(16);
        for (Long orgId : orgList) {
            calcOrg(orgId, adjustList);
        }
        return adjustList;
    }

    private void calcOrg(Long orgId, List<DynamicObject> adjustList) {
        DynamicObject recInit = BusinessDataServiceHelper.loadSingle("cas_rec_init",
                "id, org, initperiod, isfinishinit, entrybank, entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_statementbalance",
                new QFilter[]{new QFilter("org", "=", orgId), new QFilter("isfinishinit", "=", "1")});
        // Without a finished init that has a period, the org gets a message and no rows.
        if (recInit == null || recInit.getDynamicObject("initperiod") == null) {
            addError(orgId, ResManager.loadKDString("银企对账初始化未完成，无法计算余额调节表。", "BalanceCalculateService_0", "fi-cas-business", new Object[0]));
            return;
        }
        // This may be null; the journal opening balances are then all zero, but rows are still
        // built from the reconciliation init.
        DynamicObject cashInit = BusinessDataServiceHelper.loadSingle("cas_cashmgtinit",
                "id, org, currentperiod, entrybank, entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_journalbalance",
                new QFilter[]{new QFilter("org", "=", orgId)});
        DynamicObject startPeriod = getPeriod(recInit.getDynamicObject("initperiod").getPkValue());
        // An org with no entry in orgDynamic passes null and falls back to the cash current
        // period.
        DynamicObject endPeriod = getEndPeriod(orgDynamic.get(orgId), cashInit);
        // A period id that matches no bd_period row ends up here as null.
        if (startPeriod == null || endPeriod == null) {
            addError(orgId, new CasErrorCode().CURRENTPERIOD_IS_NULL().getMessage());
            return;
        }
        // Truncated so that statements dated on the start day itself count toward the statement
        // balance.
        Date startDate = DateUtils.truncateDate(startPeriod.getDate("begindate"));
        // 截至期末当天（含），取次日零点为开区间上界
        Date endDate = DateUtils.getNextDay(DateUtils.truncateDate(endPeriod.getDate("enddate")), 1);

        Map<String, BigDecimal> journalInit = new HashMap<>(16);
        if (cashInit != null) {
            for (DynamicObject entry : cashInit.getDynamicObjectCollection("entrybank")) {
                String key = getKey(entry.getDynamicObject("bank_accountbank"), entry.getDynamicObject("bank_currency"));
                if (key != null) {
                    // Entries repeating the same account and currency are summed, and a null
                    // balance adds zero.
                    journalInit.merge(key, nvl(entry.getBigDecimal("bank_journalbalance")), BigDecimal::add);
                }
            }
        }

        for (DynamicObject entry : recInit.getDynamicObjectCollection("entrybank")) {
            String key = getKey(entry.getDynamicObject("bank_accountbank"), entry.getDynamicObject("bank_currency"));
            if (key == null) {
                continue;
            }
            // A non-null key guarantees that both objects are present.
            long accountId = entry.getDynamicObject("bank_accountbank").getLong("id");
            long currencyId = entry.getDynamicObject("bank_currency").getLong("id");

            // An account that has no cash init entry starts its journal balance from zero.
            BigDecimal journalAmt = journalInit.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal unCheckJournalAmt = BigDecimal.ZERO;
            // There is no lower date bound, so every journal before the end is summed onto the
            // opening balance.
            DynamicObjectCollection journals = QueryServiceHelper.query("cas_bankjournal", "id, debitamount, creditamount, ischeck",
                    new QFilter[]{new QFilter("org", "=", orgId), new QFilter("accountbank", "=", accountId),
                            new QFilter("currency", "=", currencyId), new QFilter("bookdate", "<", endDate)});
            for (DynamicObject journal : journals) {
                BigDecimal amt = nvl(journal.getBigDecimal("debitamount")).subtract(nvl(journal.getBigDecimal("creditamount")));
                journalAmt = journalAmt.add(amt);
                // Only unmatched journals feed the statement-side adjustment.
                if (!journal.getBoolean("ischeck")) {
                    unCheckJournalAmt = unCheckJournalAmt.add(amt);
                }
            }

            // 启用期间之前的对账单是初始化未达账项，已含在对账单期初余额中，只参与调整
            BigDecimal statementAmt = nvl(entry.getBigDecimal("bank_statementbalance"));
            BigDecimal unCheckStatementAmt = BigDecimal.ZERO;
            DynamicObjectCollection statements = QueryServiceHelper.query("cas_bankstatement", "id, debitamount, creditamount, ischeck, bizdate",
                    new QFilter[]{new QFilter("accountbank", "=", accountId), new QFilter("currency", "=", currencyId),
                            new QFilter("bizdate", "<", endDate)});
            for (DynamicObject statement : statements) {
                BigDecimal amt = nvl(statement.getBigDecimal("creditamount")).subtract(nvl(statement.getBigDecimal("debitamount")));
                // The not-before test includes the start day.
                if (!statement.getDate("bizdate").before(startDate)) {
                    statementAmt = statementAmt.add(amt);
                }
                // Unmatched statements of any date before the end count, including ones before the
                // start.
                if (!statement.getBoolean("ischeck")) {
                    unCheckStatementAmt = unCheckStatementAmt.add(amt);
                }
            }

            DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("cas_balanceadjust");
            adjust.set("org", recInit.getDynamicObject("org"));
            adjust.set("bankaccount_id", accountId);
            adjust.set("currency_id", currencyId);
            // For example, journal balance 1300 plus unmatched statements netting 100 gives 1400.
            adjust.set("adjustjournalamt", journalAmt.add(unCheckStatementAmt));
            // For example, statement balance 1400 plus unmatched journals netting 0 gives 1400, so
            // the two sides agree.
            adjust.set("adjuststatementamt", statementAmt.add(unCheckJournalAmt));
            adjustList.add(adjust);
            log.info("[BalanceCalculate]org：{}，account：{}，adjust：{}", orgId, accountId, adjust.getBigDecimal("adjustjournalamt"));
        }
    }

    /**
     * 计算截止期间：终结清结账记录上的结账期间优先，否则取出纳当前期间
     */
    private DynamicObject getEndPeriod(DynamicObject finalCheckout, DynamicObject cashInit) {
        // The closing period wins even when the cash init also has a current period.
        if (finalCheckout != null && finalCheckout.getDynamicObject("period") != null) {
            return getPeriod(finalCheckout.getDynamicObject("period").getPkValue());
        }
        if (cashInit != null && cashInit.getDynamicObject("currentperiod") != null) {
            return getPeriod(cashInit.getDynamicObject("currentperiod").getPkValue());
        }
        // When this returns null, calcOrg reports the org and skips it.
        return null;
    }

    private DynamicObject getPeriod(Object periodId) {
        return QueryServiceHelper.queryOne("bd_period", "id, begindate, enddate", new QFilter[]{new QFilter("id", "=", periodId)});
    }

    private void addError(Long orgId, String msg) {
        errorMsgs.computeIfAbsent(orgId, k -> new ArrayList<>(1)).add(msg);
    }

    /**
     * Key form is accountId_currencyId; for example, account 101 with currency 1 gives "101_1". A
     * missing side returns null, and the entry is skipped.
     */
    private static String getKey(DynamicObject account, DynamicObject currency) {
        if (account == null || currency == null) {
            return null;
        }
        return account.getLong("id") + "_" + currency.getLong("id");
    }

    /**
     * Treats a missing amount as zero so the sums never meet null.
     */
    private static BigDecimal nvl(BigDecimal amt) {
        return amt == null ? BigDecimal.ZERO : amt;
    }
}
