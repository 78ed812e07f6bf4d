/*
 * Close-period precheck for one org. It first consumes any cached message stored under the org id.
 * Otherwise, if the org has a bank-enterprise reconciliation record, reconciliation initialization
 * must be finished for the record's period. It then runs BalanceCalculateService on the selected
 * orgs and fails for each adjustment row whose adjusted journal balance differs from its adjusted
 * statement balance. A single instance is served through a holder class; createCasCheckContext
 * fills the org id and a fallback message, and getCacheKey builds a per-org key.
 */
package kd.fi.cas.business.closeperiod;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.closeperiod.abstracts.AbstractPreClosePeriodCheck;
import kd.fi.cas.business.closeperiod.plugin.CheckWithFinishInitPlugin;
import kd.fi.cas.business.pojo.CasCheckContext;
import kd.fi.cas.business.service.BalanceCalculateService;
import kd.fi.cas.helper.FinalCheckOutHelper;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckContext;
import kd.sdk.fi.fcm.extpoint.checkitem.CheckResult;

public class FinishInitPreCheck extends AbstractPreClosePeriodCheck {

    private static final Log logger = LogFactory.getLog(CheckWithFinishInitPlugin.class);
    /**
     * Distributed cache region shared across nodes; check reads entries keyed by the plain org id
     * string, not by the prefixed key from getCacheKey.
     */
    private static DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("finalCheckOutRegion");

    private static final String CACHE_PREFIX = "cp_finish_init_";

    /**
     * The JVM initializes the holder only on the first getInstance call, so the singleton is
     * created lazily and exactly once.
     */
    static class Singleton {
        private static final FinishInitPreCheck instance = new FinishInitPreCheck();
    }
    public static AbstractPreClosePeriodCheck getInstance() {
        return Singleton.instance;
    }

    /**
     * Copies the org id from the platform context and stores the localized message for failing to
     * obtain the reconciliation balance check result.
     */
    @Override
    public CasCheckContext createCasCheckContext(CheckContext checkContext) {
        CasCheckContext casCheckContext = super.createCasCheckContext(checkContext);
        // 将orgId存储到上下文中
        casCheckContext.setOrgId(checkContext.getOrgId());
        casCheckContext.setErrorMsg(ResManager.loadKDString("获取银企对账平衡检查结果失败，请稍后再试。", "FinishInitPreCheck_01", "fi-cas-business", new Object[0]));
        return casCheckContext;
    }

    /**
     * Starts as success and returns early either with a cached result or with an
     * unfinished-initialization failure; otherwise every unbalanced adjustment row adds one
     * message.
     */
    @Override
    public CheckResult check(CasCheckContext casCheckContext) {

        CheckResult checkResult = new CheckResult();
        checkResult.setIsSuccess(true);

        Long orgId = casCheckContext.getOrgId();
        // 获取缓存中的清结账检查结果
        if (cache.contains(orgId + "")) {
            // The entry is read and then removed, so it is used once and the next call recomputes;
            // an empty cached message returns success, and only non-empty text fails.
            String msg = (String) cache.get(orgId + "");
            logger.info("[FinishInitCheck]orgid：{}，checkResult：{}", orgId, msg);
            cache.remove(orgId + "");
            if (EmptyUtil.isNoEmpty(msg)) {
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(msg);
                checkResult.setMessages(errorMsg);
            }
            return checkResult;
        }

        // This filter object is extended in place with the init period further down, so the init
        // lookup is filtered by both org and period.
        QFilter qFilter = new QFilter("org", "=", orgId);
        DynamicObject recEdc = BusinessDataServiceHelper.loadSingle("cas_rec_edc", "id, recperiod", new QFilter[]{qFilter});
        // 终结清结账数据表
        QFilter qFilterCheckOut = new QFilter("org", "=", orgId);
        // Only a final-checkout record whose status is 1, 2 or 4 is loaded; if none matches, null
        // is passed to toCreateBalanceAdjust.
        qFilterCheckOut.and("checkoutstatus", "in", Arrays.asList("1", "2", "4"));
        DynamicObject finalCheckout = BusinessDataServiceHelper.loadSingle("cas_finalcheckout", new QFilter[]{qFilterCheckOut});
        List<Long> orgIdList = new ArrayList<>(10);
        Map<Long, DynamicObject> orgDyObjMap = new HashMap<>(16);
        // Without a reconciliation record the initialization check is skipped and orgIdList stays
        // empty, so the balance calculation runs with no orgs.
        if (EmptyUtil.isNoEmpty(recEdc)) {
            // The helper decides whether this org's balances are recalculated; only then are the
            // org and its checkout record handed to the calculation.
            Boolean checkBalance = FinalCheckOutHelper.getInstance().toCreateBalanceAdjust(finalCheckout, true);
            if (checkBalance) {
                orgIdList.add(orgId);
                orgDyObjMap.put(orgId,finalCheckout);
            }
            // The init record must belong to the reconciliation period currently set on the
            // record.
            DynamicObject recPeriod = recEdc.getDynamicObject("recperiod");
            qFilter.and(new QFilter("initperiod", "=", recPeriod.getPkValue()));
            DynamicObject recInit = BusinessDataServiceHelper.loadSingle("cas_rec_init", "id, isfinishinit", new QFilter[]{qFilter});
            // A missing init record counts the same as an unfinished one, and the balance
            // calculation is never reached.
            if (EmptyUtil.isEmpty(recInit) || !recInit.getBoolean("isfinishinit")) {
                checkResult.setIsSuccess(false);
                List<String> errorMsg = new ArrayList<>(1);
                errorMsg.add(ResManager.loadKDString("当前结账期间已启用银企对账并且银企对账平衡后才允许结账，请先完成对账初始化再结账。",
                        "CheckWithFinishInitPlugin_0", "fi-cas-business", new Object[0]));
                checkResult.setMessages(errorMsg);
                return checkResult;
            }
        }
        BalanceCalculateService balanceCalculateService = new BalanceCalculateService();
        balanceCalculateService.setOrgList(orgIdList);
        balanceCalculateService.setOrgDynamic(orgDyObjMap);
        List<DynamicObject> adjustList = balanceCalculateService.calc();

        List<String> errorMsg = new ArrayList<>(1);
        // 收集错误信息
        if (!balanceCalculateService.getErrorMsgs().isEmpty()) {
            // Errors are grouped by org and only this org's list is copied; if errors exist only
            // for other orgs, nothing is reported and the balance comparison is still skipped.
            List<String> errorList = balanceCalculateService.getErrorMsgs().get(orgId);
            if (EmptyUtil.isNoEmpty(errorList)) {
                errorMsg.addAll(errorList);
            }
        }
        else {
            Set<Long> removeAdjustOrgIds = new HashSet<>(adjustList.size());
            // Org ids and bank account ids are gathered first so that names and account numbers
            // come from one query each rather than one per row.
            Set<Long> orgIdSet = adjustList.stream().filter(dy->EmptyUtil.isNoEmpty(dy.getDynamicObject("org")))
                    .map(dy->dy.getDynamicObject("org").getLong("id")).collect(Collectors.toSet());
            Set<Long> accountIdSet = adjustList.stream().filter(dy->EmptyUtil.isNoEmpty(dy.getLong("bankaccount_id"))).
                    map(dy->dy.getLong("bankaccount_id")).collect(Collectors.toSet());
            Map<Long,DynamicObject> idAndOrgMap = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(orgIdSet)) {
                DynamicObjectCollection orgList = QueryServiceHelper.query("bos_org", "id,name",
                        new QFilter("id", "in", orgIdSet).toArray());
                orgList.forEach(org->{
                    idAndOrgMap.put(org.getLong("id"), org);
                });
            }
            Map<Object,DynamicObject> accountMap = new HashMap<>(16);
            if (EmptyUtil.isNoEmpty(accountIdSet)) {
                accountMap = BusinessDataServiceHelper.loadFromCache("bd_accountbanks", "id,bankaccountnumber,currency",
                        new QFilter("id", "in", accountIdSet).toArray());
            }
            // The size is read again on every pass because removeAdjust shrinks adjustList inside
            // the loop.
            for (int i = 0; i < adjustList.size(); i++) {
                //调整后日记账  调整后对账单余额
                BigDecimal adjustJournalAmt = adjustList.get(i).getBigDecimal("adjustjournalamt");
                BigDecimal adjustStatementAmt = adjustList.get(i).getBigDecimal("adjuststatementamt");
                Long adjustOrgId = adjustList.get(i).getDynamicObject("org").getLong("id");
                // Zero values of any scale, such as 0.00, become plain ZERO so the log shows 0;
                // the comparison below uses compareTo, which ignores scale, so 100.0 and 100.00
                // are equal.
                if (adjustStatementAmt.compareTo(BigDecimal.ZERO) == 0) {
                    adjustStatementAmt = BigDecimal.ZERO;
                }
                if (adjustJournalAmt.compareTo(BigDecimal.ZERO) == 0) {
                    adjustJournalAmt = BigDecimal.ZERO;
                }
                logger.info("[FinishInitCheck]adjustJournalAmt：{}， adjustStatementAmt：{}", adjustJournalAmt, adjustStatementAmt);
                if (adjustJournalAmt.compareTo(adjustStatementAmt) != 0) {
                    String curMes = "";
                    Long bankAccountId = adjustList.get(i).getLong("bankaccount_id");
                    //账户编码
                    //币种
                    DynamicObject bankAccount = accountMap.get(bankAccountId);
                    // A row whose bank account was not loaded is skipped without a message, so it
                    // cannot fail the check.
                    if (EmptyUtil.isEmpty(bankAccount)) {
                        continue;
                    }
                    Long currency = adjustList.get(i).getLong("currency_id");
                    DynamicObjectCollection currencyCol = bankAccount.getDynamicObjectCollection("currency");
                    // The currency name comes from the last entry of the account's currency
                    // collection that matches the row's currency; it stays empty if none matches.
                    for (DynamicObject cur : currencyCol) {
                        Long currencyId = cur.getDynamicObject("fbasedataid").getLong("id");
                        if (currency.compareTo(currencyId) == 0) {
                            curMes = cur.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue();
                        }
                    }
                    //组织
                    DynamicObject org = idAndOrgMap.get(adjustOrgId);
                    // If the org was not loaded, the org part of the message is left empty instead
                    // of failing.
                    String msg = StringUtils.formatMessage(ResManager.loadKDString("组织：{0}、账户：{1}、币种：{2}对应的余额调节表调整后余额不平，不能结账。",
                            "CheckWithFinishInitPlugin_1", "fi-cas-business", new Object[0]),
                            EmptyUtil.isNoEmpty(org)? org.getString("name") : "", bankAccount.getString("bankaccountnumber"), curMes);
                    // 收集错误信息
                    errorMsg.add(msg);

                    logger.info("[FinishInitCheck]daily：{}，statement：{}", adjustJournalAmt, adjustStatementAmt);
                    // Once one row of an org is unbalanced, all of that org's rows are removed
                    // from adjustList.
                    removeAdjustOrgIds.add(adjustOrgId);
                    removeAdjust(adjustList,removeAdjustOrgIds);
                }
            }
        }

        // Any collected message, whether from the calculation service or from an unbalanced row,
        // fails the check.
        if (!errorMsg.isEmpty()) {
            checkResult.setIsSuccess(false);
            checkResult.setMessages(errorMsg);
            return checkResult;
        }
        return checkResult;
    }

    /**
     * 移出不平 不需要生成调节表的数据
     */
    private void removeAdjust(List<DynamicObject> adjustList, Set<Long> removeAdjustOrgIds) {
        // Collects every row whose org is in the set and removes them in one removeAll; for
        // example, rows for orgs 1, 1 and 2 with the set {1} leave only the row for org 2.
        if (removeAdjustOrgIds.size() == 0) {
            return;
        }
        Set<DynamicObject> removeAdjust = new HashSet<>(removeAdjustOrgIds.size());
        for (int i = 0; i < adjustList.size(); i++) {
            DynamicObject adjust = adjustList.get(i);
            Long orgId = adjustList.get(i).getDynamicObject("org").getLong("id");
            if (removeAdjustOrgIds.contains(orgId)) {
                removeAdjust.add(adjust);
            }
        }
        if(removeAdjust.size() > 0) {
            adjustList.removeAll(removeAdjust);
        }
    }

    /**
     * Key is the prefix plus the org id, e.g. org 100 gives "cp_finish_init_100", so results are
     * kept per org and not per period.
     */
    @Override
    public String getCacheKey(CasCheckContext casCheckContext) {
        return CACHE_PREFIX + casCheckContext.getOrgId();
    }
}
