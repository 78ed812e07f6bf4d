/*
 * Builds a two-column DataSet (fcurrencyid, fexchgRate) giving the rate from each distinct
 * currency in the input to the report currency. It collects the distinct currency IDs, resolves
 * their rates with one query on the given exchange rate table, and fails with a business exception
 * when a rate is missing, unless isQing is set. A currency equal to the target gets rate 1.
 * Otherwise a direct rate record is preferred and an inverse record comes next, each using the
 * latest effective entry.
 */
package kd.fi.cas.business.balancemodel.service.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.cas.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ExchangeRateService {
    private static final String FIELD_CURRENCYID = "fcurrencyid";

    public DataSet getExchgRateDs(DataSet ds, Long rptCurrencyID, Long exchageTableId, Date conversionDate, boolean isQing) {
        // Grouping a copy by currency gives one row per distinct currency ID and leaves ds itself
        // unread.
        DataSet currencySet = ds.copy().groupBy(new String[]{FIELD_CURRENCYID}).finish();
        List<Long> currencyIdList = new ArrayList<>(10);
        currencySet.iterator().forEachRemaining(v -> currencyIdList.add(v.getLong(FIELD_CURRENCYID)));

        Map<Long, BigDecimal> rateMap = new HashMap<>(currencyIdList.size());
        // With no table ID, rateMap stays empty and every currency counts as missing below.
        if (EmptyUtil.isNoEmpty(exchageTableId)) {
            rateMap.putAll(getExchageRateBatchByTable(exchageTableId, currencyIdList, rptCurrencyID, conversionDate));
        }
        // 汇率不存在,抛出错误信息弹框
        currencyIdList.removeAll(rateMap.keySet());
        if(!isQing && currencyIdList.size() > 0){
            DynamicObject targetCurrency = BusinessDataServiceHelper.loadSingleFromCache(rptCurrencyID,"bd_currency","name");
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(currencyIdList.get(0),"bd_currency","name");
            DynamicObject exchageTable = BusinessDataServiceHelper.loadSingleFromCache(exchageTableId,"bd_exratetable","name");

            // The arguments fill the template in order: table name, source currency name, target
            // currency name. Any record that cannot be loaded gives null.
            throw new KDBizException(String.format(getReportExChangeRate(),(EmptyUtil.isNoEmpty(exchageTable) ? exchageTable.getString("name") : null),(EmptyUtil.isNoEmpty(currency) ? currency.getString("name") : null),(EmptyUtil.isNoEmpty(targetCurrency)) ? targetCurrency.getString("name") : null));
        }

        List<Field> field = new ArrayList<>(10);
        field.add(new Field(FIELD_CURRENCYID, DataType.LongType));
        field.add(new Field("fexchgRate", DataType.BigDecimalType));

        RowMeta rowMeta = new RowMeta(field.toArray(new Field[0]));
        Algo algo = Algo.create("cas_getExchgRateDs");
        DataSetBuilder dsBuilder = algo.createDataSetBuilder(rowMeta);

        // Rows are only written for currencies that have a rate. In isQing mode, currencies
        // without a rate have no row at all.
        for (Map.Entry<Long, BigDecimal> entry : rateMap.entrySet()) {
            Long key = entry.getKey();
            BigDecimal value = entry.getValue();
            dsBuilder.append(new Object[]{key, value});
        }

        return dsBuilder.build();
    }

    private static String getReportExChangeRate() {
        //    %1$s不存在%2$s兑%3$s汇率。
        return ResManager.loadKDString("%1$s不存在%2$s兑%3$s汇率。", "ExchangeRateService_0", "fi-cas-business", new Object[0]);
    }


    private static Map<Long, BigDecimal> getExchageRateBatchByTable(Long exchangeTableID, List<Long> sourceCurrencyIDs, Long targetCurrencyID, Date date) {
        Map<Long, BigDecimal> rateMap = new HashMap<>(sourceCurrencyIDs.size());

        List<Pair<String, String>> currencyGroups = new ArrayList<>(sourceCurrencyIDs.size());
        for (Long sourceCurrencyID : sourceCurrencyIDs) {
            // A currency equal to the target needs no query and gets rate 1.
            if (sourceCurrencyID.equals(targetCurrencyID)) {
                // 相同币种不需要转换
                rateMap.put(sourceCurrencyID, BigDecimal.ONE);
            } else {
                // The left key is the direct pair "source_target" and the right key the inverse
                // pair "target_source", in the same form as the orgcur_cur keys built below. For
                // example, source 7 and target 1 give "7_1" and "1_7".
                currencyGroups.add(Pair.of(sourceCurrencyID + "_" + targetCurrencyID, targetCurrencyID + "_" + sourceCurrencyID));
            }
        }

        List<Long> currencyIDs = new ArrayList<>(sourceCurrencyIDs.size() +1);
        currencyIDs.addAll(sourceCurrencyIDs);
        // 加入目标币别
        if(!currencyIDs.contains(targetCurrencyID)){
            currencyIDs.add(targetCurrencyID);
        }
        //增加查询条件，直接汇率或者间接汇率存在
        QFilter filter = new QFilter("orgcur", "in", currencyIDs);
        filter.and("cur", "in", currencyIDs);
        filter.and("enable","=","1");
        // Without a date, rates of any effective date qualify.
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        QFilter qFilterTable = new QFilter("exctable", "=", exchangeTableID);
        // The expiry date is checked only when a date is given and the table has expiry dates
        // turned on.
        if (date != null && kd.bos.servicehelper.basedata.ExchangeRateService.isEnableExchangeRateExpiryDate(exchangeTableID)) {
            // Like the effective date, the expiry date is only checked against a given date.
            qFilterTable.and("expirydate", ">=", date);
        }
        List<DynamicObject> list = queryExrateTree(new QFilter[]{filter,qFilterTable});


        // 将查询出来的数据集分别按正向汇率和反向汇率区分
        LinkedHashMap<String, ArrayList<DynamicObject>> collect = list.stream().collect(Collectors.groupingBy(e -> e.get("orgcur") + "_" + e.get("cur"), LinkedHashMap::new,Collectors.toCollection(ArrayList::new)));
        for (Pair<String, String> currencyGroup : currencyGroups) {
            // 查看正向汇率是否存在
            if (collect.containsKey(currencyGroup.getLeft())) {
                ArrayList<DynamicObject> rates = collect.get(currencyGroup.getLeft());
                DynamicObject rate = rates.get(0);
                // Direct record: orgcur is the source currency, and its excval converts it to the
                // target.
                rateMap.put(rate.getLong("orgcur"), rate.getBigDecimal("excval"));
            } else if (collect.containsKey(currencyGroup.getRight())) {
                // 如果正向汇率不存在,查询反向汇率是否存在
                ArrayList<DynamicObject> rates = collect.get(currencyGroup.getRight());
                DynamicObject rate = rates.get(0);
                // Inverse record: orgcur is the target and cur the source, so cur is the key and
                // indirectexrate is the rate. For example, record orgcur 1 and cur 7 for source 7
                // stores the rate under 7.
                rateMap.put(rate.getLong("cur"), rate.getBigDecimal("indirectexrate"));
            }
        }
        return rateMap;
    }

    private static List<DynamicObject> queryExrateTree(QFilter[] qFilters) {
        ORM orm = ORM.create();
        // The effectdate descending order is what makes the first entry of each group above the
        // latest rate.
        return orm.query("bd_exrate_tree",
                "id,orgcur,cur,excval,indirectexrate,effectdate",
                qFilters,
                "effectdate desc");
    }
}
