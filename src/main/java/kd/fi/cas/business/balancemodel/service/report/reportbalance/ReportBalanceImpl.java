/*
 * Turns a report query into balance-model requests and shapes the answers into report rows.
 * getBalParams builds one request per balance type the query asks for, and re-dates them to period
 * bounds when the query runs by period. BalanceDataService returns the balances, and getPeriodMap
 * lists the periods in range so that each balance can be tagged with a period id, a period start
 * date and a name. getReportBalanceDs writes these as rows into a DataSet and sums them, while
 * getBalanceValues returns one ungrouped BalanceValue per balance. In period mode getPeriodMap
 * also overwrites the query's start and end dates.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.balancemodel.BalanceValue;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceDataService;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.PeriodParam;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

public class ReportBalanceImpl {

    /**
     * Initial capacity of the request lists and the period map; it only sizes storage and bounds
     * nothing.
     */
    private final static int iniSize = 16;
    private static Log log = LogFactory.getLog(ReportBalanceImpl.class);


    /******************************获取源数据接口***************************************** */

    /**
     * 网银余额或日记账余额
     */
    public DataSet getReportBalanceDs(BalanceQueryParam queryParam) throws Exception {
        //1、通过createDsBuilder给dsBuilder赋值
        DataSetBuilder dsBuilder = new BuildDataSet().createDsBuilder();

        //2、从余额模型获取余额数据，先向余额模型请求数据
        log.info("ReportBalanceJournal.getBalance.");
        // The requests are built before getPeriodMap rewrites the query dates, but in period mode
        // getBalParams already sets their dates from the periods, so this order does not change
        // them.
        List<RequestBalanceParameter> balanceParams = getBalParams(queryParam);
        List<ResponseBalances> balanceDatas = BalanceDataService.getInstance().getBalances(balanceParams, queryParam.getBalanceQueryType());

        //3、将余额数据保存至dataBuilder，通过builder可生成dataSet
        putDataToBuilder(dsBuilder, balanceDatas, queryParam);

        //4、对dataSet分组求和
        log.info("ReportBalanceJournal.getBalanceDs_ds.");
        // Rows that share every key column, including the period and level columns, are merged and
        // their six amounts summed; rows that differ in any key stay separate.
        return dsBuilder.build().groupBy(new String[]{ "fperiod", "fperiodname", "fstartdate",
                "forgid", "ftype", "facctid", "fcurrencyid", "sumlevel"})
                .sum("fbalance").sum("fdebitamount").sum("fcreditamount")
                .sum("fyearbalance").sum("fyeardebitamount").sum("fyearcreditamount").finish();
    }

    /**保存余额模型数据至dsBuilder */
    private void putDataToBuilder(DataSetBuilder dsBuilder, List<ResponseBalances> balanceDatas, BalanceQueryParam queryParam) throws Exception {
        //获取按期间查询时的期间参数
        Map<Integer, PeriodParam> periodMap = getPeriodMap(queryParam);
        log.info("ReportBalanceJournal.putDataToBuilder.");
        BuildDataSet buildDs = new BuildDataSet();

        // An empty answer list leaves the builder empty, so the grouped DataSet has no rows.
        for (ResponseBalances balanceData : balanceDatas) {
            Balance bal = balanceData.getBalance();
            // Period id, name and start date are all derived from the balance's start date. For a
            // query not run by period the map is null, so rows get period 0, an empty name and the
            // query start date.
            dsBuilder.append(buildDs
                    .buildRowData(balanceData.getOrgId(), balanceData.getType(), balanceData.getAccountId(), balanceData.getCurrencyId(),
                            getStartDate(queryParam, balanceData.getStartDate(), periodMap),
                            bal.getMonthStart(),
                            bal.getRevenueAmount(),
                            bal.getPayAmount(),
                            getPeriod(periodMap, balanceData.getStartDate()),
                            getPeriodName(periodMap, balanceData.getStartDate()),
                            bal.getYearStart(),
                            bal.getYearRecAmount(),
                            bal.getYearPayAmount()).toArray(new Object[0]));
        }
    }

    private Date getStartDate(BalanceQueryParam queryParam, Date date, Map<Integer, PeriodParam> periodMap) {
        // The row date is looked up in the periods' date ranges, whatever their numbers. A date
        // that no period holds falls back to the query start date.
        PeriodParam period = periodMap != null ? getPeriodOfDate(periodMap, date) : null;
        // In period mode the query start date here is already the first period's begin date,
        // because getPeriodMap overwrote it.
        return period != null ? period.getStartDate_period() : queryParam.getStartDate();
    }

    private void setBalanceDatabyPeriod(BalanceQueryParam queryParam, RequestBalanceParameter balParam) {
        //设置查询日期（按期间）
        DynamicObject periodFrom = PeriodHelper.getPeriodById(queryParam.getPeriodFrom());
        balParam.setStartDate(DateUtils.truncateDate(periodFrom.getDate("begindate")));
        DynamicObject periodTo = PeriodHelper.getPeriodById(queryParam.getPeriodTo());
        balParam.setEndDate(DateUtils.truncateDate(periodTo.getDate("enddate")));
    }

    /**
     * 获取请求参数列表
     */
    private List<RequestBalanceParameter> getBalParams(BalanceQueryParam queryParam) {
        log.info("ReportBalanceJournal.getBalParams.");
        List<RequestBalanceParameter> returns = new ArrayList<>(iniSize);
        //按日期取头尾日的方式
        returns.addAll(getBalParams_data(queryParam));

        //按期间取数时，设置查询日期参数
        if (TimeTypeEnum.BYPERIOD == queryParam.getTimeType()) {
            //按期间取数，设置按期间取数的标志，查询头尾日期
            for (RequestBalanceParameter balparam : returns) {
                // Each request is flagged and re-dated from the period bounds, replacing the
                // day-range dates that buildBalParam set. When there are two requests, the periods
                // are looked up once for each.
                balparam.setQueryByPeriod(true);
                setBalanceDatabyPeriod(queryParam, balparam);
            }
        }
        return returns;
    }

    private List<RequestBalanceParameter> getBalParams_data(BalanceQueryParam queryParam) {
        List<RequestBalanceParameter> returns = new ArrayList<>(iniSize);
        log.info("ReportBalanceJournal.getBalParams_data.");
        //判断余额类型，构造对应的查询参数
        switch (queryParam.getBalanceType()) {
            case CASH:
                returns.add(buildBalParam(queryParam, queryParam.getCashAcctIds(), BalanceType.CASH));
                break;
            case BANK:
                returns.add(buildBalParam(queryParam, queryParam.getBankAcctIds(), BalanceType.JOURNAL));
                break;
            case CASHANDBANK:
                // Cash and bank together send two requests, one per balance type, each with its
                // own account set; both answers come back in one list.
                returns.add(buildBalParam(queryParam, queryParam.getCashAcctIds(), BalanceType.CASH));
                returns.add(buildBalParam(queryParam, queryParam.getBankAcctIds(), BalanceType.JOURNAL));
                break;
            case BEI:
                // BEI queries reuse the bank account ids but ask the model for the BEI balance
                // type.
                returns.add(buildBalParam(queryParam, queryParam.getBankAcctIds(), BalanceType.BEI));
                break;
            // Any other balance type adds no request, so the caller passes an empty list to the
            // balance service.
            default:
                break;
        }
        return returns;
    }

    //构造查询参数
    private RequestBalanceParameter buildBalParam(BalanceQueryParam queryParam, Set<Long> acctIds, BalanceType balanceType) {
        RequestBalanceParameter balanceParam = new RequestBalanceParameter();
        balanceParam.setType(balanceType.getValue());//头尾日的类型
        balanceParam.setOrgIds(queryParam.getOrgIds());//组织ids
        balanceParam.setAccountIds(acctIds);//账户或网银范围id
        balanceParam.setCurrencyIds(queryParam.getCurrencyIds());//币种id
        // Dates are truncated so the request covers whole days; in period mode getBalParams
        // replaces both afterwards.
        balanceParam.setStartDate(DateUtils.truncateDate(queryParam.getStartDate()));//开始日期
        balanceParam.setEndDate(DateUtils.truncateDate(queryParam.getEndDate()));//结束日期
        return balanceParam;
    }

    /**
     * 获取余额数据
     *
     * @param queryParam 查询参数
     * @return 返回数据为kd.bos.ext.tmc.balancemodel.BalanceValue
     */
    public List<BalanceValue> getBalanceValues(BalanceQueryParam queryParam) throws Exception {
        log.info("ReportBalanceJournal.getDsRecords.");
        List<RequestBalanceParameter> balanceParams = getBalParams(queryParam);
        List<ResponseBalances> balanceDatas = BalanceDataService.getInstance().getBalances(balanceParams, queryParam.getBalanceQueryType());
        //获取按期间查询时的期间参数
        Map<Integer, PeriodParam> periodMap = getPeriodMap(queryParam);
        // Sized to the answer count because each balance yields exactly one value; unlike
        // getReportBalanceDs, nothing is grouped or summed here.
        List<BalanceValue> returns = new ArrayList<>(balanceDatas.size());
        for (ResponseBalances balanceData : balanceDatas) {
            Balance bal = balanceData.getBalance();
            BalanceValue value = buildBalanceValue(balanceData.getOrgId(), balanceData.getType(), balanceData.getAccountId(),
                    balanceData.getCurrencyId(), getStartDate(queryParam, balanceData.getStartDate(), periodMap),
                    bal.getMonthStart(),
                    bal.getRevenueAmount(),
                    bal.getPayAmount(),
                    getPeriod(periodMap, balanceData.getStartDate()),
                    getPeriodName(periodMap, balanceData.getStartDate()),
                    bal.getYearStart(),
                    bal.getYearRecAmount(),
                    bal.getYearPayAmount());
            returns.add(value);
        }
        return returns;
    }

    /**构建BalanceValue对象 */
    private BalanceValue buildBalanceValue(Long orgId, String type, Long accountId, Long currencyId, Date startDate,
                                           BigDecimal monthStart, BigDecimal revenueAmount, BigDecimal payAmount,
                                           Long periodId, String periodName, BigDecimal yearStart,
                                           BigDecimal yearRecAmount, BigDecimal yearPayAmount){
        // Copies each argument into a new BalanceValue without checks, so null amounts or ids pass
        // through as they are.
        BalanceValue returns = new BalanceValue();
        returns.setOrgId(orgId);
        returns.setType(type);
        returns.setAccountId(accountId);
        returns.setCurrencyId(currencyId);
        returns.setStartDate(startDate);
        returns.setMonthStart(monthStart);
        returns.setRevenueAmount(revenueAmount);
        returns.setPayAmount(payAmount);
        returns.setPeriodId(periodId);
        returns.setPeriodName(periodName);
        returns.setYearStart(yearStart);
        returns.setYearRecAmount(yearRecAmount);
        returns.setYearPayAmount(yearPayAmount);
        return returns;
    }

    /*******************************其他方法******************************* */
    //获取年度期间
    private int getYearPeriod(DynamicObject period) {
        // A missing period stops the query with a business exception instead of a null pointer.
        if (period == null) {
            throw new KDBizException("period is not exist.");
        }
        return getYearPeriod(period.getInt("periodyear"), period.getInt("periodnumber"));
    }

    private int getYearPeriod(int year, int month) {
        // Encodes year and period number as one int that sorts in order. Year 2023 period 12 gives
        // 202312, and the next year's period 1 gives 202401, so the comparison in getPeriodMap
        // orders periods across a year end while period numbers stay below 100.
        return year * 100 + month;
    }

    private long getPeriod(Map<Integer, PeriodParam> periodMap, Date date) {
        // Returns 0 when there is no map or no period holds the row's date.
        PeriodParam period = periodMap != null ? getPeriodOfDate(periodMap, date) : null;
        return period != null ? period.getPeriodId() : 0;
    }

    /** The period whose dates hold the date, or null when none does. */
    static PeriodParam getPeriodOfDate(Map<Integer, PeriodParam> periodMap, Date date) {
        // Scans the periods in HashMap order, so if ranges overlap the match is whichever comes
        // first; the date must not be null.
        for (PeriodParam period : periodMap.values()) {
            // Both bounds are inclusive, so a date equal to a period's start or end bound still
            // matches.
            if (!date.before(period.getStartDate_period()) && !date.after(period.getEndDate_period())) {
                return period;
            }
        }
        return null;
    }

    private String getPeriodName(Map<Integer, PeriodParam> periodMap, Date date) {
        if(periodMap != null && periodMap.size() != 0) {
            // The name is the row's own date formatted as year and two-digit month, not a value
            // read from the matched period. It is returned whenever the map is non-empty, even if
            // no period holds the date.
            return DateUtils.formatString(date, "yyyy.MM");
        }
        return "";
    }

    private Map<Integer, PeriodParam> getPeriodMap(BalanceQueryParam queryParam) {
        //map<yyyymm, periodParam>
        log.info("ReportBalanceService.getPeriodMap.");

        // Only period queries get a map; a null map tells getStartDate, getPeriod and
        // getPeriodName to give their non-period results.
        if(TimeTypeEnum.BYPERIOD != queryParam.getTimeType()){
            return null;
        }

        DynamicObject periodFrom = PeriodHelper.getPeriodById(queryParam.getPeriodFrom());
        DynamicObject periodTo = PeriodHelper.getPeriodById(queryParam.getPeriodTo());
        // Overwrites the caller's query dates with the span of the chosen periods, so the query
        // object leaves this method changed.
        queryParam.setStartDate(DateUtils.truncateDate(periodFrom.getDate("begindate")));
        queryParam.setEndDate(DateUtils.truncateDate(periodTo.getDate("enddate")));
        int yearPeriodFrom = getYearPeriod(periodFrom);
        int yearPeriodTo = getYearPeriod(periodTo);
        Long periodFromId = periodFrom.getLong("id");
        Map<Integer, PeriodParam> periodMap = new HashMap<>(iniSize);

        // Walks the period chain from the first period, adding each one until its year-period
        // passes the last or no next period exists; both ends are included. For example, 202311 to
        // 202402 adds four entries unless the chain ends early.
        while (yearPeriodFrom <= yearPeriodTo) {
            PeriodParam periodParam = getPeriodParam(periodFrom);
            // Keys are year-period ints, so a second period with the same year and number would
            // replace the first.
            periodMap.put(getYearPeriod(periodFrom), periodParam);
            // The next period is found from the current id, so the loop follows the helper's chain
            // rather than stepping period numbers itself.
            periodFrom = PeriodHelper.getNextPeriod(periodFromId);
            if (periodFrom == null) {
                break;
            }
            periodFromId = periodFrom.getLong("id");
            yearPeriodFrom = getYearPeriod(periodFrom);
        }
        return periodMap;
    }

    /**
     * 获取期间信息
     */
    private PeriodParam getPeriodParam(DynamicObject period) {
        PeriodParam periodParam = new PeriodParam();
        periodParam.setYear(period.getInt("periodyear"));
        periodParam.setPeriodId(period.getLong("id"));
        periodParam.setPeriod(period.getInt("periodnumber"));
        periodParam.setPeriodNumber(period.getString("number"));
        periodParam.setStartDate_period(DateUtils.truncateDate(period.getDate("begindate")));
        // The start is cut to the day, while the end date goes through getNextDay with offset 0;
        // getPeriodOfDate compares against both bounds inclusively.
        periodParam.setEndDate_period(DateUtils.getNextDay(period.getDate("enddate"), 0));
        return periodParam;
    }
}
