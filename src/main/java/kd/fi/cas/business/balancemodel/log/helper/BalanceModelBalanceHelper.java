/*
 * Builds lookups and reset log records for the balance model from bank-reconciliation
 * initialization bills and reset-initial-balance bills. resetStatement and resetJournal only read
 * data: they return, per org or per composite key, which records qualify, and they log and rethrow
 * failures. reset is the entry point for writing records. It sends the statement type to
 * resetStateLog and every other type to resetJournalLog. Both load the matching bills in id order
 * and pass them to BalanceModelLogHelper.doBalanceModelLog as ADD operations, narrowed to bills
 * whose period begins on startDate when one is given.
 */
package kd.fi.cas.business.balancemodel.log.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.EmptyUtil;
import kd.fi.cas.util.StringUtils;

public class BalanceModelBalanceHelper
{
    /**
     * Shared logger for every method. resetStatement and resetJournal rethrow after logging, while
     * reset swallows the failure.
     */
    private static Log logger = LogFactory.getLog(BalanceModelBalanceHelper.class);
    /**
     * Compared with the type argument in resetJournal to choose the bank account field rather than
     * the cash account field of an entry.
     */
    private static final String TYPE_JOURNAL = "2";

    /**
     * Maps an org id to its period only when the org's current reconciliation period in
     * cas_rec_edc is the same period as the initperiod of a finished cas_rec_init record. Example:
     * org 7 has recperiod 12 and a finished init with initperiod 12, so 7 maps to period 12. With
     * initperiod 11, org 7 is left out.
     */
    public static Map<Long, DynamicObject> resetStatement(Set<Long> orgIds)
        throws Exception
    {
        Map<Long, DynamicObject> result = new HashMap<>(64);
        try
        {
            Map<Long, DynamicObject> orgPeriods = new HashMap<>(64);
            // 获取银行对账设置中启用的当前期间
            DynamicObject[] initStates = BusinessDataServiceHelper.load("cas_rec_edc", "org, recperiod", new QFilter[] {new QFilter("org", "in", orgIds)});
            for (DynamicObject initState : initStates)
            {
                DynamicObject org = initState.getDynamicObject("org");
                Long orgId = org.getLong("id");
                DynamicObject recPeriod = initState.getDynamicObject("recperiod");
                // If several setting rows exist for one org, the last one loaded wins.
                orgPeriods.put(orgId, recPeriod);
            }

            // With no settings there is nothing to match, so the second query is skipped and an
            // empty map is returned.
            if (orgPeriods.size() == 0)
            {
                return result;
            }

            // 查询期初初始化界面中所有初始化的会计主体环境
            DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
                "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
                new QFilter[] {new QFilter("org", "in", orgPeriods.keySet()), new QFilter("isfinishinit", "=", "1")});

            for (DynamicObject row : casRecInit)
            {
                DynamicObject org = row.getDynamicObject("org");
                Long orgId = org.getLong("id");
                Long initPeriodId = row.getDynamicObject("initperiod").getLong("id");
                DynamicObject period = orgPeriods.get(orgId);
                // Orgs whose setting carries no period are skipped rather than matched.
                if (period == null || EmptyUtil.isEmpty(period))
                {
                    continue;
                }
                Long periodId = period.getLong("id");
                // compareTo compares the boxed ids by value, whereas == would compare object
                // references.
                if (periodId.compareTo(initPeriodId) == 0)
                {
                    result.put(orgId, period);
                }
            }

            return result;
        }
        catch (Exception e)
        {
            // The exception is rethrown after logging, so the caller still sees the failure.
            logger.error("error:", e);
            throw e;
        }
    }

    /**
     * Returns one key per org, account, currency and reset period that has a non-discarded entry
     * in a cas_resetinitbalance bill with billstatus C. Each key maps to TRUE, and duplicate
     * entries collapse into the same key.
     */
    public static Map<String, Boolean> resetJournal(Set<Long> orgIds, String type)
        throws Exception
    {
        Map<String, Boolean> result = new HashMap<>(64);

        try
        {
            QFilter qOrg = new QFilter("org", "in", orgIds);
            QFilter qStatus = new QFilter("billstatus", "=", "C");
            QFilter qType = new QFilter("entryentity.type", "=", "bank");
            // Only the bank journal type keeps the bank filter; the cash type switches the entry
            // filter to cash entries.
            if (!BalanceType.JOURNAL.getValue().equals(type))
            {
                qType = new QFilter("entryentity.type", "=", "cash");
            }
            DynamicObject[] resetInitBalance = BusinessDataServiceHelper.load("cas_resetinitbalance",
                "id, billno, org, resetinitbalperiod,modifytime, entryentity, entryentity.bank_accountbank, entryentity.initbalance, entryentity.cash_accountcash, entryentity.currency, entryentity.discarded",
                new QFilter[] {qOrg, qStatus, qType});

            for (DynamicObject rib : resetInitBalance)
            {
                DynamicObject org = rib.getDynamicObject("org");
                Long orgId = org.getLong("id");
                DynamicObject resetPeriod = rib.getDynamicObject("resetinitbalperiod");
                Long resetPeriodId = resetPeriod.getLong("id");
                DynamicObjectCollection entryEntities = rib.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryEntities)
                {
                    Boolean discard = entry.getBoolean("discarded");
                    if (discard)
                    {
                        continue;
                    }
                    // The account is read from the bank field when type equals TYPE_JOURNAL and
                    // from the cash field otherwise. Entries lacking that account are skipped.
                    Long account = null;
                    if (TYPE_JOURNAL.equals(type))
                    {
                        DynamicObject bank = entry.getDynamicObject("bank_accountbank");
                        if (bank == null || EmptyUtil.isEmpty(bank))
                        {
                            continue;
                        }
                        account = bank.getLong("id");
                    }
                    else
                    {
                        DynamicObject cash = entry.getDynamicObject("cash_accountcash");
                        if (cash == null || EmptyUtil.isEmpty(cash))
                        {
                            continue;
                        }
                        account = cash.getLong("id");
                    }
                    DynamicObject currency = entry.getDynamicObject("currency");
                    // Entries without a currency cannot form a key and are skipped.
                    if (currency == null || EmptyUtil.isEmpty(currency))
                    {
                        continue;
                    }
                    Long currencyId = currency.getLong("id");
                    // The key joins type, org, account, currency and reset period with "_".
                    // Lookups must build keys with the same order and separator.
                    String key = StringUtils.joinKeyString("_", type, orgId, account, currencyId, resetPeriodId);
                    result.put(key, Boolean.TRUE);
                }
            }

            return result;
        }
        catch (Exception e)
        {
            logger.error("error:", e);
            throw e;
        }
  
    }

    /**
     * A null startDate logs every matching bill. A non-null one limits the log to bills whose
     * period begins on that date.
     */
    public static void reset(String type, Set<Long> resetOrgIds, Date startDate) throws Exception
    {
        try
        {
            if (BalanceType.STATE.getValue().equals(type))
            {
                resetStateLog(resetOrgIds,startDate);
            }
            else
            {
                resetJournalLog(type,resetOrgIds,startDate);
            }
    
        }
        catch (Exception e)
        {
           // The failure is logged and not rethrown, so callers are not told when the reset
           // records were not written.
           logger.error("余额模型升级时，执行重置信息记录失败，失败信息：\n",e);
        }
          
    }
    
    private static void resetStateLog(Set<Long> resetOrgIds,Date startDate)
    {
        // Only finished initializations of the given orgs are reset.
        QFilter qFilter = new QFilter("org", "in", resetOrgIds).and(new QFilter("isfinishinit", "=", "1"));
        // With a start date, the query is first narrowed by the period dates. The exact-day match
        // below then keeps only bills whose init period begins on the start date.
        if (startDate!=null) {
            qFilter.and("initperiod.begindate",">=",DateUtils.getDataFormat(startDate,true));
            qFilter.and("initperiod.enddate",">=",DateUtils.getDataFormat(startDate,false));
        }
        DynamicObject[] casRecInit = BusinessDataServiceHelper.load("cas_rec_init",
            "id, org, billno,initperiod, currentperiod,isfinishinit, modifytime, entrybank, entrybank.bank_accountbank, entrybank.bank_currency, entrybank.bank_openorg, entrybank.bank_statementbalance",
            new QFilter[] {qFilter},"id ASC");
        if (startDate!=null) {
            List<DynamicObject> saveObject = new ArrayList<>(casRecInit.length);
            for (DynamicObject casRec : casRecInit) {
                DynamicObject initPeriod = casRec.getDynamicObject("initperiod");
                // Both dates go through the same getDataFormat(…, true) call before their
                // millisecond values are compared, so they are compared at the same normalization.
                Date periodDate = DateUtils.getDataFormat(initPeriod.getDate("begindate"), true);
                Date delStartDate = DateUtils.getDataFormat(startDate,true);
                if (periodDate.getTime() == delStartDate.getTime()) {
                    saveObject.add(casRec);
                }
            }
            // With a start date, the log helper is called only when at least one bill matched.
            // Without one, it gets whatever the query returned, even an empty array.
            if (saveObject.size()>0) {
                BalanceModelLogHelper.doBalanceModelLog(saveObject.toArray(new DynamicObject[0]), OperateType.ADD);
            }
        } else
        BalanceModelLogHelper.doBalanceModelLog(casRecInit, OperateType.ADD);
    }
    
    /**
     * Journal-type counterpart of resetStateLog for cas_resetinitbalance bills with billstatus C.
     * The JOURNAL type selects bank entries and any other type selects cash entries, and only
     * non-discarded entries are kept.
     */
    private static void resetJournalLog(String type,Set<Long> resetOrgIds,Date startDate)
    {
        QFilter qOrg = new QFilter("org", "in", resetOrgIds);
        QFilter qStatus = new QFilter("billstatus", "=", "C");
        QFilter qDiscard = new QFilter("entryentity.discarded", "=", "0");
        String typeName = "";
        if (BalanceType.JOURNAL.getValue().equals(type))
        {
            qDiscard.and(new QFilter("entryentity.type", "=", "bank"));
            typeName = "bank";
        }
        else
        {
            qDiscard.and(new QFilter("entryentity.type", "=", "cash"));
            typeName = "cash";
        }
        // Org, status and the entry conditions are combined into one filter for the load.
        QFilter qFilter = qOrg.and(qStatus).and(qDiscard);
        DynamicObject[] resetInitBalance = BusinessDataServiceHelper.load("cas_resetinitbalance",
            "id, billno, org, resetinitbalperiod,modifytime,entryentity.bank_accountbank, entryentity.initbalance, entryentity.cash_accountcash, entryentity.currency, entryentity.discarded, entryentity.type",
            new QFilter[] {qFilter},"id ASC");
        List<DynamicObject> addObjects = new ArrayList<>(resetInitBalance.length);
        
        for (DynamicObject dynamicObject : resetInitBalance) {
            if (startDate!=null) {
                DynamicObject resetInitBalPeriod = dynamicObject.getDynamicObject("resetinitbalperiod");
                Date periodStart = DateUtils.getDataFormat(resetInitBalPeriod.getDate("begindate"), true);
                Date delStartDate = DateUtils.getDataFormat(startDate, true);
                // Bills whose reset period starts on another day are skipped entirely, including
                // the entry trimming below.
                if (periodStart.getTime() != delStartDate.getTime()) {
                    continue;
                }
                // The list holds the same object, so the entry removal below also applies to what
                // gets logged.
                addObjects.add(dynamicObject);
            }
            DynamicObjectCollection entity = dynamicObject.getDynamicObjectCollection("entryentity");
            // Copied into a fresh local because typeName is reassigned above, and a lambda may
            // only capture an effectively final variable.
            String finalTypeName = typeName;
            // Removes entries of the other type or marked discarded, so the logged bills carry
            // only entries of the requested type.
            List<DynamicObject> remove = entity.stream().filter(o -> !o.getString("type").equals(finalTypeName) || o.getBoolean("discarded")).collect(Collectors.toList());
            entity.removeAll(remove);
        }

        if (startDate!=null)
        {
            if (addObjects.size()>0)
            {
                BalanceModelLogHelper.doBalanceModelLog(addObjects.toArray(new DynamicObject[0]), OperateType.ADD);
            }
        } else {
            // Without a start date every loaded bill is logged, each already trimmed to the
            // requested entries.
            BalanceModelLogHelper.doBalanceModelLog(resetInitBalance,OperateType.ADD);
        }
    }
}
