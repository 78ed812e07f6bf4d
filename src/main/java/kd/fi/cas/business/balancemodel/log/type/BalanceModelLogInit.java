/*
 * Turns cas_rec_init and cas_cashmgtinit initialization bills into balance-log rows for
 * t_cas_balancelog_init, with one cached instance per form id. buildBillInfos first collects
 * org-period pairs from cas_rec_edc and keeps only the bills that pass isNeedDo. It then turns
 * each bank entry into a BillDataInfo, and each cash entry too except for cas_rec_init. Each
 * BillDataInfo carries the opening balance, year debit, year credit and current period. The
 * overridden hooks getAmount, getBalanceType, getExtendObjs and isDeleteBalance supply the per-row
 * values, and the instance's form id decides which entry fields are read and which balance and
 * source types are written.
 */
package kd.fi.cas.business.balancemodel.log.type;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.log.bean.BillDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.enums.OperateType;
import kd.fi.cas.helper.PeriodHelper;

/**
 * 银行存款初始化
 *
 */

public class BalanceModelLogInit extends AbstractBalanceModelLog
{

    /**
     * Reset column list. Its last five names (fbalancetype, fperiod, fformtype, fyeardebit,
     * fyearcredit) line up, in order, with the values getExtendObjs appends.
     */
    private static final List<String> LOGINSERTFIELDS = BalanceModelLogConstant.LOGINSERTFIELDS_RESET;

    /** 当前单据标识：每个单据一个实例，并发取用不同单据的实例互不影响 */
    private final String formId;

    /**
     * Sets the log table, the reset column list and isNeedOldData = false for every instance. The
     * instance form id drives all per-form field and type choices below.
     */
    public BalanceModelLogInit(String formId)
    {
        super();
        this.formId = formId;
        logTable = "t_cas_balancelog_init";
        insertFields = LOGINSERTFIELDS;
        isNeedOldData = false;
    }

    // 单例模式（每个单据一个实例），线程安全
    static class Singleton
    {
        /**
         * Cache keyed by form id. computeIfAbsent creates at most one instance per id, even under
         * concurrent calls.
         */
        private static final Map<String, BalanceModelLogInit> instances = new ConcurrentHashMap<>(2);
    }

    public static BalanceModelLogInit getInstance(String formid)
    {
        // The shared static form id only names the form in the base class's error log; the log
        // rows are built from the instance's own form id.
        AbstractBalanceModelLog.formId = formid;
        // Repeated calls with the same form id return the same instance.
        return Singleton.instances.computeIfAbsent(formid, BalanceModelLogInit::new);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * kd.fi.cas.business.balancemodel.log.type.AbstractBalanceModelLog#buildBillInfos(kd.bos.dataentity.entity.DynamicObject[])
     */
    @Override
    protected Collection<BillDataInfo> buildBillInfos(DynamicObject[] bills)
    {
        // Capacity is one per bill, though each bill may add several rows.
        Collection<BillDataInfo> returns = new ArrayList<>(bills.length);

        // 1.创建系数启用启用期间判断
        Set<String> startInfos = getStartInfos(bills);

        // 2.条装单据
        for (DynamicObject bill : bills)
        {
            // 3.判断是否需要执行
            if (!isNeedDo(bill, startInfos))
                continue;

            // 4.1 构建出纳界面数据
            if (!"cas_rec_init".equalsIgnoreCase(formId))
                returns.addAll(buildSubBillInfos(bill, "entrycash", "cash_accountcash", "cash_currency", "cash_balance"));
            // 4.2 构建银行账号界面数据
            returns.addAll(buildSubBillInfos(bill, "entrybank", "bank_accountbank", "bank_currency", getAmountField()));
        }

        // Bills that fail isNeedDo add nothing, so the result may be empty.
        return returns;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * kd.fi.cas.business.balancemodel.log.type.AbstractBalanceModelLog#getExtendObjs(java.util.List,
     * kd.fi.cas.business.balancemodel.log.bean.BillDataInfo, boolean)
     */
    @Override
    protected void getExtendObjs(List<Object> valueLst, BillDataInfo row, boolean isDel)
    {
        // Appended in the order of the reset column tail. When isDel is set, the year totals are
        // negated. buildSubBillInfos has already replaced nulls with zero, so negate never meets
        // null.
        valueLst.add(getBalanceType(row).getValue());
        valueLst.add(row.getPeriod());
        valueLst.add(getFromType().toString());
        valueLst.add(isDel ? row.getYearDebit().negate() : row.getYearDebit());
        valueLst.add(isDel ? row.getYearCredit().negate() : row.getYearCredit());
    }

    /**
     * 构造出纳或银行子单据数据信息
     * 
     * @param bill
     * @param entryName
     * @param accountField
     * @param currencyField
     * @param amountField
     * @return
     */
    private Collection<BillDataInfo> buildSubBillInfos(DynamicObject bill, String entryName, String accountField, String currencyField, String amountField)
    {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryName);
        Collection<BillDataInfo> returns = new ArrayList<>(entrys == null ? 1 : entrys.size());
        // Bills whose entry collection is missing or empty contribute nothing.
        if (entrys == null || entrys.size() == 0)
            return returns;

        // The period is resolved once per bill and shared by all its entries.
        Long currentPeriod_id = getCurrentPeriod(bill);

        for (DynamicObject entry : entrys)
        {
            // Org, account and currency ids fall back to 0 when the reference is empty. The
            // balance read from amountField and a zero fill the two amount arguments.
            BillDataInfo dataInfo = BalanceModelLogUtil.buildDataInfo(bill.getLong("id"),
                bill.getString("billno"),
                bill.getDynamicObject("org") == null ? 0 : Long.parseLong(bill.getDynamicObject("org").getPkValue().toString()),
                entry.getDynamicObject(accountField) == null ? 0 : Long.parseLong(entry.getDynamicObject(accountField).getPkValue().toString()),
                entry.getDynamicObject(currencyField) == null ? 0 : Long.parseLong(entry.getDynamicObject(currencyField).getPkValue().toString()),
                entry.getBigDecimal(amountField),
                BigDecimal.ZERO,
                null,
                currentPeriod_id,
                false);
            
            // Marks rows from the cash entry. getBalanceType reads this flag to choose CASH over
            // JOURNAL for cas_cashmgtinit.
            dataInfo.setCashAcct("entrycash".equalsIgnoreCase(entryName));

            // The field names depend on form and entry. For example, cas_cashmgtinit with
            // entrycash reads cash_yeardebit and cash_yearcredit.
            BigDecimal yearDebit = entry.getBigDecimal(getYearDebit(entryName));
            BigDecimal yearCredit = entry.getBigDecimal(getYearCredit(entryName));
            dataInfo.setYearCredit(yearCredit == null ? BigDecimal.ZERO : yearCredit);
            dataInfo.setYearDebit(yearDebit == null ? BigDecimal.ZERO : yearDebit);
            
            returns.add(dataInfo);
        }
        return returns;
    }

    /**
     * 获取当前期间
     * 
     * @param bill
     * @return
     */
    private Long getCurrentPeriod(DynamicObject bill)
    {
        // currentperiod may be loaded as a reference object or as a bare id. In the second case,
        // the period is looked up by that id and its id is taken.
        if (bill.get("currentperiod") instanceof DynamicObject)
            return bill.getDynamicObject("currentperiod").getLong("id");
        return PeriodHelper.getPeriodById(bill.getLong("currentperiod")).getLong("id");
    }

    /**
     * 获取所有的会计主体+启用期间信息
     * 
     * @param bills
     * @return
     */
    private Set<String> getStartInfos(DynamicObject[] bills)
    {
        // Queries cas_rec_edc once for all distinct orgs of the batch, rather than once per bill.
        Set<Long> ids = Stream.of(bills).map(bill -> bill.getLong("org.id")).collect(Collectors.toSet());
        QFilter filters = new QFilter("org.id", "in", ids);
        Set<String> returns = new HashSet<>(bills.length);
        try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getName(), "cas_rec_edc", "org.id,recperiod.id", filters.toArray(), null))
        {
            while (ds.hasNext())
            {
                Row row = ds.next();
                // Keys come from getOrgPeriodKey, the same builder isNeedDo uses, so the two sides
                // only need to stay consistent with each other.
                returns.add(getOrgPeriodKey(row.getLong("org.id"), row.getLong("recperiod.id")));
            }
        }
        return returns;
    }

    /**
     * 判断是否需要执行
     * 
     * @param bill 数据
     * @param startInfos 启用信息
     * @return
     */
    private boolean isNeedDo(DynamicObject bill, Set<String> startInfos)
    {
        if ("cas_cashmgtinit".equalsIgnoreCase(formId))
            return true; // 银行明细账初始化不需要判断启用

        // Other forms proceed only when the bill's org and current period match a setting's org
        // and reconciliation period. For example, org 7 in period 12 passes only if some setting
        // for org 7 has recperiod 12.
        return startInfos.contains(getOrgPeriodKey(bill.getLong("org.id"), bill.getLong("currentperiod.id")));
    }

    /**
     * 生成key
     * 
     * @param orgId
     * @param periodId
     * @return
     */
    private String getOrgPeriodKey(Long orgId, Long periodId)
    {
        return StringUtils.join(new Serializable[] {orgId, "!", periodId});
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * kd.fi.cas.business.balancemodel.log.type.AbstractBalanceModelLog#getAmount(kd.fi.cas.business
     * .balancemodel.log.bean.BillDataInfo)
     */
    @Override
    protected BigDecimal getAmount(BillDataInfo row)
    {
        BigDecimal debitAmount = row.getDebitamount();
        BigDecimal creditAmount = row.getCreditamount();
        // Returns the debit side unless it is zero, and then the credit side. Debit 30 with credit
        // 0 gives 30, and debit 0 with credit 50 gives 50.
        return (debitAmount.compareTo(BigDecimal.ZERO) == 0 ? creditAmount : debitAmount);
    }

    /**
     * 获取银行界面的余额字段
     * 
     * @return
     */
    private String getAmountField()
    {
        // Forms other than the two handled here get an empty field name.
        switch (this.formId)
        {
            case "cas_rec_init":
                return "bank_statementbalance";
            case "cas_cashmgtinit":
                return "bank_journalbalance";
        }

        return "";
    }

    private String getYearDebit(String entryName)
    {
        // For cas_rec_init the entry name is ignored, since only bank entries are built for that
        // form.
        switch (this.formId)
        {
            case "cas_rec_init":
                return "bank_statementdebit";
            case "cas_cashmgtinit":
                if ("entrycash".equalsIgnoreCase(entryName))
                    return "cash_yeardebit";
                return "bank_journaldebit";
        }

        return "";
    }
    
    private String getYearCredit(String entryName)
    {
        switch (this.formId)
        {
            case "cas_rec_init":
                return "bank_statementcredit";
            case "cas_cashmgtinit":
                if ("entrycash".equalsIgnoreCase(entryName))
                    return "cash_yearcredit";
                return "bank_journalcredit";
        }

        return "";
    }

    private FromType getFromType()
    {
        // The ADD operation maps to the INIT_* source types and any other operation to the
        // RECINIT_* types. Unlisted forms fall back to INIT_STATE.
        switch (this.formId)
        {
            case "cas_rec_init":
                return operate == OperateType.ADD ? FromType.INIT_STATE : FromType.RECINIT_STATE;
            case "cas_cashmgtinit":
                return operate == OperateType.ADD ? FromType.INIT_CASH : FromType.RECINIT_CASH;
        }

        return FromType.INIT_STATE;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * kd.fi.cas.business.balancemodel.log.type.AbstractBalanceModelLog#getBalanceType(kd.fi.cas.business
     * .balancemodel.log.bean.BillDataInfo)
     */
    @Override
    protected BalanceType getBalanceType(BillDataInfo row)
    {
        // cas_rec_init rows are always STATE. cas_cashmgtinit rows are CASH or JOURNAL according
        // to the cash flag set in buildSubBillInfos. Other forms default to CASH.
        switch (this.formId)
        {
            case "cas_rec_init":
                return BalanceType.STATE;
            case "cas_cashmgtinit":
                return row.isCashAcct() ? BalanceType.CASH : BalanceType.JOURNAL;
        }

        return BalanceType.CASH;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * kd.fi.cas.business.balancemodel.log.type.AbstractBalanceModelLog#isDeleteBalance(kd.fi.cas.business
     * .balancemodel.log.enums.OperateType)
     */
    @Override
    protected boolean isDeleteBalance(OperateType operate)
    {
        // Only DELETE counts as deleting a balance, and every other operation returns false.
        switch (operate)
        {
            case DELETE:
                return true;
        }

        return false;
    }
}
