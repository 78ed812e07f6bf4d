/*
 * Loads single debit and credit occurrence rows for balance requests and totals them per key.
 * buildOccurDatas runs one query per parameter: queryOccurDatas picks the entity and column
 * mapping by type code, and getInfoObj turns each row into an OccurDataInfo stamped with the
 * request's date range. sumOccurDatas then groups these by BalanceModelCheckHelper.getKey and adds
 * up amounts and counts. Bank statement and type "10" queries swap the debit and credit columns,
 * so all sources share the journal's receipt and payment direction.
 */
package kd.fi.cas.business.balancemodel.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogUtil;
import kd.fi.cas.util.DateUtils;

/**
 *  发生额加载类
 */
public class BalanceOccurDataService {
    protected final static Log log = LogFactory.getLog(BalanceOccurDataService.class);
    static class Singleton {
        private static BalanceOccurDataService instance = new BalanceOccurDataService();
    }

    public static BalanceOccurDataService getInstance() {
        return BalanceOccurDataService.Singleton.instance;
    }

    /**
     * 根据参数加载数据库明细表中发生额（非汇总）
     *
     * @param balanceParams 查询参数
     * @return 明细表发生额
     */
    public List<OccurDataInfo> buildOccurDatas(List<RequestBalanceParameter> balanceParams) {
        List<OccurDataInfo> returns = new ArrayList<>();
        for (RequestBalanceParameter balanceParam : balanceParams) {
            // 明细表条件数据
            try (DataSet datas = queryOccurDatas(balanceParam)) {
                for (Row row : datas) {
                    OccurDataInfo info = getInfoObj(row, balanceParam);
                    // Codes other than "1", "2", "3" and "10" leave the type null.
                    info.setType(getBalanceType(balanceParam.getType()));
                    returns.add(info);
                }
            }
        }
        return returns;
    }

    /**
     * Maps the request type code to BalanceType. Any other code gives null.
     */
    private BalanceType getBalanceType(String  type) {
        switch(type) {
            case "1":
                return BalanceType.CASH;
            case "2":
                return BalanceType.JOURNAL;
            case "3":
                return BalanceType.STATE;
            case "10":
                return BalanceType.BEI;
            default:
                return null;
        }
    }

    /**
     * 明细发生额最细汇总
     *
     * @param occurDatas 明细发生额
     * @return 金额汇总数据
     */
    public Map<String, OccurDataInfo> sumOccurDatas(List<OccurDataInfo> occurDatas) {
        // Each group is a Set, so rows that OccurDataInfo.equals treats as equal under one key are
        // added and counted only once.
        Map<String, Set<OccurDataInfo>> occurObjs = occurDatas.stream().collect(Collectors.groupingBy(e -> BalanceModelCheckHelper.getKey(e), Collectors.toSet()));
        Map<String, OccurDataInfo> returns = new HashMap<>(occurObjs.size());
        Iterator<Map.Entry<String, Set<OccurDataInfo>>> it = occurObjs.entrySet().iterator();
        while (it.hasNext()) {
            // Org, account, currency, type and dates are copied from whichever member the set
            // yields first, so they must agree across the group for the result to hold.
            OccurDataInfo sumdata = new OccurDataInfo();
            Map.Entry<String, Set<OccurDataInfo>> entry = it.next();
            Set<OccurDataInfo> datas = entry.getValue();
            OccurDataInfo _data = datas.iterator().next();
            sumdata.setOrgid(_data.getOrgid());
            sumdata.setAcctid(_data.getAcctid());
            sumdata.setCurrencyid(_data.getCurrencyid());
            // Count is reset to 0 and then raised once per distinct member, so it equals the
            // group's set size; for example, three distinct rows under one key give 3.
            sumdata.setCount(0);
            sumdata.setType(_data.getType());
            sumdata.setStartDate(_data.getStartDate());
            sumdata.setEndDate(_data.getEndDate());
            for (OccurDataInfo data : datas) {
                // Amounts accumulate onto the starting values of a new OccurDataInfo: debit adds
                // to debit and credit adds to credit across every member of the group.
                sumdata.setCreditamount(sumdata.getCreditamount().add(data.getCreditamount()));
                sumdata.setDebitamount(sumdata.getDebitamount().add(data.getDebitamount()));
                sumdata.setCount(sumdata.getCount() + 1);
            }
            returns.put(entry.getKey(), sumdata);
        }
        return returns;
    }

    /**
     * 明细表查询
     * @param balanceParam 查询参数
     * @return 自由查询体发生额
     */
    private DataSet queryOccurDatas(RequestBalanceParameter balanceParam) {
        // Each case aliases its entity's columns to the same names (billid, billno, orgid, acctid,
        // currencyid, debitamount, creditamount, bizdate), so getInfoObj can read any source the
        // same way. Codes "1" and "2" query the cash and bank journals on bookdate, "3" queries
        // the bank statement on bizdate, and "10" queries bei_transdetail.
        switch (balanceParam.getType()) {
            case "1":
                String cash_props_nj = "id billid ,billno billno ,org orgid,accountcash acctid,currency currencyid,debitamount debitamount, creditamount creditamount,bookdate bizdate, 0 period ";
                return queryJournal(balanceParam, "cas_cashjournal", "accountcash", "bookdate", cash_props_nj);
            case "2":
                String bank_props_nj = "id billid ,billno billno ,org orgid,accountbank acctid,currency currencyid,debitamount debitamount, creditamount creditamount,bookdate bizdate, 0 period ";
                return queryJournal(balanceParam, "cas_bankjournal", "accountbank", "bookdate", bank_props_nj);
            case "3":
                // 对账单借方为付款、贷方为收款，与日记账相反
                String bank_props = "id billid ,billno billno ,org orgid,accountbank acctid,currency currencyid,creditamount debitamount, debitamount creditamount,bizdate bizdate, 0 period ";
                return queryJournal(balanceParam, "cas_bankstatement", "accountbank", "bizdate", bank_props);
            case "10":
                // 借贷方向与日记账相反
                String bei_props = "id billid ,billno billno ,company orgid,accountbank acctid,currency currencyid,creditamount debitamount, debitamount creditamount,bizdate bizdate, 0 period ";
                return queryBei(balanceParam, bei_props);
        }

        return null;
    }

    /**
     * The org filter is always applied, while account and currency filters are added only when
     * their lists are non-empty; otherwise every account or currency of those orgs matches.
     */
    private DataSet queryJournal(RequestBalanceParameter balanceParam, String formId, String accountField, String dataField, String selectFields) {
        QFilter filters = new QFilter("org", "in", balanceParam.getOrgIds());
        if (EmptyUtil.isNoEmpty(balanceParam.getAccountIds())) {
            filters.and(new QFilter(accountField, "in", balanceParam.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(balanceParam.getCurrencyIds())) {
            filters.and(new QFilter("currency", "in", balanceParam.getCurrencyIds()));
        }
        // The date range is half-open: the end is truncated to midnight and moved to the next day,
        // so a row at any time on the end day passes and nothing from the following day does.
        filters.and(new QFilter(dataField, ">=", balanceParam.getStartDate()));
        filters.and(new QFilter(dataField, "<",
                BalanceModelLogUtil.getNextDay(DateUtils.truncateDate(balanceParam.getEndDate()))));
        // Only journal rows whose period value is above zero are read; queryBei has no such
        // condition.
        filters.and(new QFilter("period", ">", Long.valueOf(0L)));
        log.info("queryJournal_formID:{}, filter:{}", formId, filters.toString());
        // The same query key "queryCash" is used for all three journal-type entities.
        return QueryServiceHelper.queryDataSet("queryCash", formId,
                selectFields, filters.toArray(), null);
    }

    private OccurDataInfo getInfoObj(Row row, RequestBalanceParameter balanceParam) {
        // Each row gets the request's start and end dates instead of its own period, which is what
        // lets sumOccurDatas and the balance loaders compare occurrences by period start.
        return BalanceModelLogUtil.buildDataInfo(row.getLong("billid"), row.getString("billno"), row.getLong("orgid"), row.getLong("acctid"), row.getLong("currencyid"), row.getBigDecimal("debitamount"),
                row.getBigDecimal("creditamount"), row.getDate("bizdate"), true, balanceParam.getStartDate(), balanceParam.getEndDate(), 1);
    }

    /**
     * Same filtering as queryJournal, but on bei_transdetail's company.id, accountbank.id and
     * currency.id paths, with no period condition. The end bound is the day after the truncated
     * end date, computed through DateUtils.getNextDay.
     */
    private DataSet queryBei(RequestBalanceParameter balanceParam,String selectFields) {
        QFilter filters = new QFilter("company.id", "in", balanceParam.getOrgIds());
        if (EmptyUtil.isNoEmpty(balanceParam.getAccountIds())) {
            filters.and(new QFilter("accountbank.id", "in", balanceParam.getAccountIds()));
        }
        if (EmptyUtil.isNoEmpty(balanceParam.getCurrencyIds())) {
            filters.and(new QFilter("currency.id", "in", balanceParam.getCurrencyIds()));
        }
        filters.and(new QFilter("bizdate", ">=", balanceParam.getStartDate()));
        filters.and(new QFilter("bizdate", "<",
                DateUtils.getNextDay(DateUtils.truncateDate(balanceParam.getEndDate()), 1)));
        String formId = "bei_transdetail";
        log.info("queryBei_formID:{}, filter:{}", formId, filters.toString());
        return QueryServiceHelper.queryDataSet("queryBei", formId,
                selectFields, filters.toArray(), null);
    }
}
