/*
 * Adds account, currency and organization detail columns to a balance DataSet. dealDs first reads
 * a copy of the input and collects the distinct org, currency, cash account and bank account IDs
 * into a CapitalDataPojo. It then queries each master table once for those IDs and left-joins the
 * result onto the rows. The joins run in a fixed chain (currency, then account, then org), and
 * each step takes the DataSet returned by the step before it. Every lookup DataSet is closed right
 * after its join.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.report.pojo.CapitalDataPojo;

/**
 * @Description: 处理数据实体
 **/
public class DealDsService {

    /**
     * 集合容量
     */
    private static final int iniSize = 16;

    /**
     * Prefix for every log line in this class, so its entries can be found as one group.
     */
    private static final String LOGTIP = "DealDsService:";

    /**
     * Columns copied from the account lookup into the result. They must match the aliases in both
     * account queries below, so the bank and cash results can be unioned and selected by the same
     * names.
     */
    private static final String[] fields_Account={
            "facctname",
            "facctshortname",
            "facctnumber",
            "facctpurpose",
            "facctstyle",
            "faccttype",
            "fbankname",
            "frptbanktype"
    };
    /**
     * Columns copied from the currency lookup. They match the aliases in the bd_currency query of
     * dealCurrencyName.
     */
    private static final String[] fields_Currency={
            "fcurrencyname",
            "famtdecimal",
            "fsign"
    };
    private static final Log log = LogFactory.getLog(DealDsService.class);

    /**
     * 单例实现
     */
    static class Singleton {
        /**
         * The holder class is loaded on the first getInstance call, so the single instance is
         * created lazily and only once.
         */
        private final static DealDsService instance = new DealDsService();
    }
    public static DealDsService getInstance() {
        return Singleton.instance;
    }

    /**
     * 添加上银行账号、币种、组织的详细信息
     * @param ds
     * @return
     */
    public DataSet dealDs(DataSet ds) {
        // The innermost call runs first. The currency join gets the original ds, the account join
        // gets its output, and the org join gets that output in turn. dataPojo holds IDs from the
        // original rows, and the earlier joins add columns without changing those IDs.
        CapitalDataPojo dataPojo=recordDatas(ds);
        return dealOrgName(dataPojo
                ,dealAccountName(dataPojo
                , dealCurrencyName(dataPojo, ds)));
    }

    /**
     * 记录数据中：银行账号、币种、组织的ID信息
     * @param ds
     * @return
     */
    private CapitalDataPojo recordDatas(DataSet ds) {
        // Each set starts empty, so a later query step with no matching rows finds an empty set
        // rather than null.
        CapitalDataPojo returns=new CapitalDataPojo();
        returns.setOrgIds(new HashSet<>(iniSize));
        returns.setCashAcctIds(new HashSet<>(iniSize));
        returns.setBankAcctIds(new HashSet<>(iniSize));
        returns.setCurrencyIds(new HashSet<>(iniSize));

        // The loop reads a copy so that ds itself is still available for the joins that follow.
        DataSet dsCopy=ds.copy();
        for (Row row : dsCopy) {
            returns.getOrgIds().add( row.getLong("forgid"));
            returns.getCurrencyIds().add(row.getLong("fcurrencyid"));
            // Only ftype "1" marks a cash account. Any other value, including null, sends facctid
            // to the bank account set.
            if("1".equals(row.getString("ftype"))) {
                returns.getCashAcctIds().add(row.getLong("facctid"));
            }else{
                returns.getBankAcctIds().add(row.getLong("facctid"));
            }
        }
        return returns;
    }

    /**
     * 根据主键ID，查询实体对象，并返回数据实体
     * @param ids
     * @param formId
     * @param selFields
     * @return
     */
    private DataSet queryDatas(Set<Long> ids,String formId,String selFields) {
        // A null result tells getLeftJoinDs to add blank columns instead of joining. Nothing is
        // queried for an empty ID set.
        if(ids == null ||ids.size()==0){
            return null;
        }else{
            // One query covers all IDs, and the Set has already removed duplicates.
            QFilter filters=new QFilter("id","in",ids);
            return QueryServiceHelper.queryDataSet(
                    "CapitalDataAbstract.queryDatas"
                    , formId
                    , selFields
                    ,filters.toArray()
                    , null);
        }
    }

    /**
     * 添加银行账号的 详细信息
     * @param dataPojo
     * @param ds
     * @return
     */
    private DataSet dealAccountName(CapitalDataPojo dataPojo, DataSet ds){
        log.info("{}dealAccountName.",LOGTIP);

        DataSet bankAcctDs=queryDatas(dataPojo.getBankAcctIds()
                , "bd_accountbanks"
                , "id,acctname as facctname,name as facctshortname,number as facctnumber,acctproperty.name as facctpurpose,acctstyle as facctstyle,accttype as faccttype,bank.name as fbankname,bank.bank_cate.name as frptbanktype"
        );
        // Cash accounts have no purpose, style, type or bank, so these are blank literals. name
        // fills both facctname and facctshortname, which keeps the column list identical to the
        // bank query for the union.
        DataSet cashAcctDs=queryDatas(dataPojo.getCashAcctIds()
                , "cas_accountcash"
                , "id,name as facctname,name as facctshortname,number as facctnumber,'' as facctpurpose,'' as facctstyle,'' as faccttype,'' as fbankname,'' as frptbanktype"
        );
        // Uses whichever lookups were run. If both are null, allAcctDs stays null and the join
        // step adds blank account columns instead.
        DataSet allAcctDs=bankAcctDs;
        if(cashAcctDs != null){
            allAcctDs=allAcctDs == null?cashAcctDs:allAcctDs.union(cashAcctDs);
        }
        log.info("{}dealAccountName_getLeftJoinDs.",LOGTIP);
        // Rows join on facctid against a single combined lookup, whether the account is cash or
        // bank.
        ds= DealDsUtil.getLeftJoinDs(ds, allAcctDs
                , "facctid","id"
                ,fields_Account);
        // closeDs skips null entries, so lookups that were never queried are fine here.
        DealDsUtil.closeDs(bankAcctDs,cashAcctDs,allAcctDs);
        return ds;
    }

    /**
     * 添加组织的 详细信息
     * @param dataPojo
     * @param ds
     * @return
     */
    private DataSet dealOrgName(CapitalDataPojo dataPojo,DataSet ds){
        log.info("{}dealOrgName.",LOGTIP);

        // Only the org name is taken from the lookup. forgid is already on the rows.
        String[] fields={"forgname"};
        DataSet orgDs=queryDatas(dataPojo.getOrgIds()
                , "bos_org"
                , "id,name as forgname"
        );
        log.info("{}dealOrgName_getLeftJoinDs.",LOGTIP);

        ds= DealDsUtil.getLeftJoinDs(ds, orgDs
                , "forgid","id"
                ,fields);
        DealDsUtil.closeDs(orgDs);
        return ds;
    }

    /**
     * 添加币种的 详细信息
     * @param dataPojo
     * @param ds
     * @return
     */
    private DataSet dealCurrencyName(CapitalDataPojo dataPojo,DataSet ds){
        log.info("{}dealCurrencyName.",LOGTIP);

        DataSet currencyDs=queryDatas(dataPojo.getCurrencyIds()
                , "bd_currency"
                , "id,name as fcurrencyname,amtprecision as famtdecimal,sign as fsign"
        );
        log.info("{}dealCurrencyName_getLeftJoinDs.",LOGTIP);
        // As the first step of the chain, this join works on the unmodified input DataSet.
        ds= DealDsUtil.getLeftJoinDs(ds, currencyDs
                , "fcurrencyid","id"
                ,fields_Currency);
        DealDsUtil.closeDs(currencyDs);
        return ds;
    }


}
