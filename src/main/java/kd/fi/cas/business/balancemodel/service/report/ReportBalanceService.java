/*
 * Serves the balance report. Callers pass int codes, which buildParam turns into a
 * BalanceQueryParam. getBalance then chooses the balance source: the ReportBalanceImpl engine for
 * JOURNAL, ReportBalanceBei for BEI, or both for DIRECTACCT, where the bank accounts are split
 * between them and the results unioned. getBalances passes that DataSet to DealDsService to add
 * account, currency and org details. getJournalBalances skips all of this and returns the raw
 * BalanceValue list from ReportBalanceImpl.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.ReportBalanceBei;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.ReportBalanceImpl;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.AcctType;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalDataSourceEnum;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * @Description: 报表-余额表
 **/
public class ReportBalanceService {

    /**
     * Placeholder ID added to both account sets in splitAcctIds, so neither set is ever empty.
     */
    private final static Long nullId =Long.valueOf(-111111L);
    /**
     * 集合容量
     */
    private static final int iniSize = 16;

    private static final String LOGTIP = "ReportBalanceService:";

    /**
     * Shared logger. Every message is prefixed with LOGTIP.
     */
    private static Log log = LogFactory.getLog(ReportBalanceService.class);

    /**
     * 单例实现
     */
    static class Singleton {
        /**
         * Holder class for the lazy singleton. The instance is created on the first getInstance
         * call.
         */
        private final static ReportBalanceService instance = new ReportBalanceService();
    }
    public static ReportBalanceService getInstance() {
        return Singleton.instance;
    }

    /**
     * Overload that takes raw codes. It converts them with buildParam and then follows the same
     * path as the parameter-object version.
     */
    public DataSet getBalances(int datacource, int balanceType, int  timeType, int balanceQueryType
            , Date startDate, Date endDate
            , Long peirodFrom, Long periodTo
            , Set<Long> cashAcctIds, Set<Long> bankAcctIds
            , Set<Long> currencyIds, Set<Long> orgIds) throws Exception{
        BalanceQueryParam queryParam=buildParam(datacource,balanceType,timeType,balanceQueryType
                ,startDate,endDate
                ,peirodFrom, periodTo
                ,cashAcctIds, bankAcctIds
                ,currencyIds, orgIds);

        return getBalances(queryParam);
    }
    /**
     * 获取余额表的值
     * @param queryParam 查询余额参数实体
     * @return
     */
    public DataSet getBalances(BalanceQueryParam queryParam)throws Exception{
        log.info("{}ReportBalanceService.getBalances:{}.",LOGTIP,queryParam.toString());
        DataSet ds=this.getBalance(queryParam);
        // The raw balances from getBalance get their detail columns before they are returned.
        return DealDsService.getInstance().dealDs(ds);
    }


    /**
     * 余额表-调用余额引擎,获取余额值列表
     */
    public List<BalanceValue> getJournalBalances(int datacource, int balanceType, int  timeType, int balanceQueryType
            , Date startDate, Date endDate
            , Long peirodFrom, Long periodTo
            , Set<Long> cashAcctIds, Set<Long> bankAcctIds
            , Set<Long> currencyIds, Set<Long> orgIds) throws Exception{
        BalanceQueryParam queryParam=buildParam(datacource,balanceType,timeType,balanceQueryType
                ,startDate,endDate
                ,peirodFrom, periodTo
                ,cashAcctIds, bankAcctIds
                ,currencyIds, orgIds);
        // Always uses the ReportBalanceImpl engine and adds no detail columns, whatever data
        // source code is passed.
        return new ReportBalanceImpl().getBalanceValues(queryParam);
    }

    private DataSet getBalance(BalanceQueryParam queryParam) throws Exception {
            log.info("{}ReportBalanceService.getBalance.",LOGTIP);
            // A null data source cannot go through the switch, so it is handled first.
            if(queryParam.getDataSource()==null){
                // An unknown source code gives no constant; it returns the same empty DataSet as default.
                return DealDsUtil.newDs();
            }
            switch (queryParam.getDataSource()){
                case JOURNAL:return new ReportBalanceImpl().getReportBalanceDs(queryParam);
                case BEI:
                    // The BEI source always runs with balance type BEI, replacing whatever the
                    // caller passed.
                    queryParam.setBalanceType(CategoryEnum.BEI);
                    return new ReportBalanceBei().getReportBalanceDs(queryParam);
                case DIRECTACCT:
                    // queryParam is changed between the two engine calls, so the order matters.
                    // The journal call must run with the caller's balance type and the non-direct
                    // bank IDs before the type is set to BEI and the bank IDs are replaced.
                    AcctType acctype=splitAcctIds(queryParam);

                    queryParam.setBankAcctIds(acctype.getNoDirectIds());
                    DataSet jou_Bal_noDirect=new ReportBalanceImpl().getReportBalanceDs(queryParam);

                    queryParam.setBalanceType(CategoryEnum.BEI);
                    queryParam.setBankAcctIds(acctype.getDirectIds());
                    DataSet bei_Bal_Direct=new ReportBalanceBei().getReportBalanceDs(queryParam);

                    // The union requires both engines to return the same columns.
                    jou_Bal_noDirect=jou_Bal_noDirect.union(bei_Bal_Direct);
                    return jou_Bal_noDirect;
                // Any data source not listed gives an empty DataSet that has only the year column.
                default:
                    log.info("{}ReportBalanceService.getBalance.end.",LOGTIP);
                    return DealDsUtil.newDs();
            }
    }

    /**
     * 拆分银行账户，直联账户与非直联账户
     * @param queryParam
     * @return
     */
    private AcctType splitAcctIds(BalanceQueryParam queryParam){
        AcctType returns=new AcctType();
        log.info("{}ReportBalanceService.splitAcctIds.",LOGTIP);
        // Only DIRECTACCT fills the sets. For other sources the AcctType is returned without any
        // sets assigned.
        if(queryParam.getDataSource()==BalDataSourceEnum.DIRECTACCT){
            // Bank account IDs that are not found in am_accountbank end up in neither set, so
            // their balances are not queried.
            DynamicObjectCollection accts= QueryServiceHelper.query("am_accountbank"
                    , "id,finorgtype,issetbankinterface"
                    , new QFilter[]{ new QFilter("id", "in", queryParam.getBankAcctIds())} );

            Set<Long> directIds=new HashSet<>(iniSize);
            Set<Long> noDirectIds=new HashSet<>(iniSize);
            for(DynamicObject acct:accts){
                Long id=acct.getLong("id");
                String finorgtype=acct.getString("finorgtype");
                boolean issetbankinterface=acct.getBoolean("issetbankinterface");
                // An account is direct when finorgtype is "1" or "3", or when issetbankinterface
                // is true. For example, finorgtype "2" with the interface off counts as
                // non-direct.
                if("1".equals(finorgtype)||"3".equals(finorgtype)||issetbankinterface){
                    directIds.add(id);
                }else{
                    noDirectIds.add(id);
                }
            }
            // Both sets get the placeholder ID, so each engine call gets a non-empty ID set even
            // when every account falls on one side.
            directIds.add(nullId);
            noDirectIds.add(nullId);
            returns.setDirectIds(directIds);
            returns.setNoDirectIds(noDirectIds);
        }
        return returns;
    }

    /**
     * 创建查询参数实体
     * @param datacource
     * @param balanceType
     * @param timeType
     * @param balanceQueryType
     * @param startDate
     * @param endDate
     * @param peirodFrom
     * @param periodTo
     * @param cashAcctIds
     * @param bankAcctIds
     * @param currencyIds
     * @param orgIds
     * @return
     */
    private BalanceQueryParam buildParam(int datacource, int balanceType, int  timeType, int balanceQueryType
            , Date startDate, Date endDate
            , Long peirodFrom, Long periodTo
            , Set<Long> cashAcctIds, Set<Long> bankAcctIds
            , Set<Long> currencyIds, Set<Long> orgIds) {
        // Each int code is converted through its enum's getEnum. All other values are copied over
        // unchanged.
        BalanceQueryParam queryParam = new BalanceQueryParam();
        queryParam.setDataSource(BalDataSourceEnum.getEnum(datacource));
        queryParam.setBalanceQueryType(BalanceQueryType.getEnum(balanceQueryType));
        queryParam.setBalanceType(CategoryEnum.getEnum(balanceType));
        queryParam.setBankAcctIds(bankAcctIds);
        queryParam.setCashAcctIds(cashAcctIds);
        queryParam.setCurrencyIds(currencyIds);
        queryParam.setEndDate(endDate);
        queryParam.setOrgIds(orgIds);
        queryParam.setPeriodFrom(peirodFrom);
        queryParam.setPeriodTo(periodTo);
        queryParam.setStartDate(startDate);
        queryParam.setTimeType(TimeTypeEnum.getEnum(timeType));
        return queryParam;
    }

}
