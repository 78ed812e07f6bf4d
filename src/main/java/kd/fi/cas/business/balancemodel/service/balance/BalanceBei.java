/*
 * Provides balances for BEI-type requests by overriding the data-source, accumulation and
 * occurrence-parameter hooks of BalanceOldData. getDataSource reads bei_bankbalance records dated
 * before the end date. convertBalDate then drops records that are not on the date
 * DateUtils.preDate picks relative to the request start, and widens the surviving records' dates
 * to the bounds of the period they fall in, before dealDateSource builds the map. addDatas adds an
 * occurrence to the month totals only when it shares the balance's period start, and to the year
 * totals only when it starts no later than the balance and in the same calendar year.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

public class BalanceBei extends BalanceOldData{

    /**
     * A record holds one amount, mapped to both monthstart and monthbalance, and one bizdate,
     * mapped to both startdate and enddate. Every other figure is fixed at 0, so payment, receipt
     * and year figures are built only from occurrences.
     */
    private static final String balanceProperties =
            "id,company.id as org,currency.id as currency,accountbank.id as account,amount as monthstart, " +
                    "amount as monthbalance, bizdate as startdate, 0 as year, 0 as month, bizdate as enddate,0 as payamount, 0 as revenueamount, " +
                    "0 as stroke, 0 as isreset, 0 as isupgrade, 0 as yearstart, 0 as yearbalance, 0 as yearpayamount, 0 as yearrecamount";
    @Override
    protected Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds, String type, Date minStartDate, Date maxEndDate, RequestBalanceParameter balParams) {
        log.info("BalanceBei.getDataSource.begin.");
        QFilter qFilters = getFilter(orgIds, accountIds, currencyIds);
        // Only the upper bound is applied here; minStartDate is not used in the filter.
        qFilters.and(new QFilter("bizdate", "<", maxEndDate));
        String entityName = "bei_bankbalance";
        log.info("BalanceBei.getDataSource_filter_formId:{};filter:{}", entityName, qFilters.toString());
        DynamicObjectCollection dataSet = QueryServiceHelper.query(this.getClass().getName(),
                entityName, balanceProperties,qFilters.toArray(), "");
        // Changes the collection in place (removing and re-dating records) before dealDateSource
        // converts it.
        convertBalDate(dataSet,balParams);
        return dealDateSource(dataSet, "t_bei_bankbalance");
    }


    /**
     * Collects, for each org/account/currency key, the distinct dates on which that key has
     * balance records.
     */
    private Map<String, Set<Date>> getBalDates(DynamicObjectCollection bals){
        Map<String, Set<Date>> returns = new HashMap<>(bals.size());
        for(DynamicObject bal : bals){
            Long orgId = bal.getLong("org");
            Long accountId = bal.getLong("account");
            Long currencyId = bal.getLong("currency");
            String latKey = getFindKey(orgId, accountId, currencyId);
            Set<Date> dates = returns.computeIfAbsent(latKey, k -> new HashSet<>(16));
            dates.add(bal.getDate("startdate"));
        }
        return returns;
    }

    /** 获取期初余额中最小日期*/
    private Date getMinDate(DynamicObjectCollection bals){
        Date min = null;
        for(DynamicObject bal : bals){
            Date sdate_bal = bal.getDate("startdate");
            if(min == null){
                min = sdate_bal;
            }
            else if(min.compareTo(sdate_bal) > 0){
                min = sdate_bal;
            }
        }
        return min;
    }

    /**
     * Keeps, per key, only the records whose date equals the date DateUtils.preDate picks from
     * that key's dates plus the request start. The org ranges are read from the inherited
     * periodDates field, not from the local map built later in convertBalDate. Records whose org
     * has no ranges there are kept as they are.
     */
    private void removeNoNeedBal (DynamicObjectCollection bals, RequestBalanceParameter balParam){
        if(bals == null || bals.size() == 0){
            return;
        }
        Map<String, Set<Date>> dateMaps = getBalDates(bals);
        for(Iterator<DynamicObject> iterator = bals.iterator(); iterator.hasNext();){
            DynamicObject next = iterator.next();
            Long orgId = next.getLong("org");
            Long accountId = next.getLong("account");
            Long currencyId = next.getLong("currency");
            String latKey = getFindKey(orgId, accountId, currencyId);
            Set<Date> dates = dateMaps.get(latKey);
            if(dates == null || dates.size() == 0){
                continue;
            }
            List<DateRangeBalance> periodRanges = periodDates.get(orgId);
            if(periodRanges == null || periodRanges.size() == 0){
                continue;
            }
            Date date_bal = next.getDate("startdate");
            // The check does not use the range element, so the same comparison repeats once per
            // range until a removal breaks out. The request start is added into the key's shared
            // date set, so later records of the same key see it too.
            for (DateRangeBalance ignored : periodRanges) {
                dates.add(balParam.getStartDate());
                Date preDate = DateUtils.preDate(dates, balParam.getStartDate());
                //与期初余额的日期不相同，删除期初余额
                if(preDate.compareTo(date_bal) != 0){
                    iterator.remove();
                    break;
                }
            }
        }
    }

    /**
     * 转换期初余额的日期，保证在一个期间内，并具备月度日期范围
     *
     * @param bals       余额
     * @param balParam   查询参数
     */
    private void convertBalDate(DynamicObjectCollection bals, RequestBalanceParameter balParam) {
        //删除在期间内的非期初日期的日期
        removeNoNeedBal(bals,balParam);
        // removeNoNeedBal may have emptied the collection, and getMinDate would then return null.
        if(bals == null || bals.size() == 0){
            return;
        }
        //非期初日期的日期删除后，根据日期小的范围再次进行匹配年期间
        Date sDate = DateUtils.getPreMonth(getMinDate(bals), 1);
        Date eDate = DateUtils.getPreMonth(balParam.getEndDate(), -1);
        Map<Long, List<DateRangeBalance>> periodDates = buildDateRangBalanceByOrgDate(balParam.getOrgIds(), sDate, eDate);
        for(DynamicObject bal : bals){
            Long orgId = bal.getLong("org");
            List<DateRangeBalance> periods = periodDates.get(orgId);
            if(periods == null){
                continue;
            }
            // The first period that contains the record's date replaces both of its dates with the
            // period bounds. For example, a record dated mid-month in a monthly period takes that
            // month's begin and end dates. A record with no matching period keeps its bizdate.
            for(DateRangeBalance period : periods){
                if(bal.getDate("startdate").compareTo(period.getStartDate()) >= 0
                        && bal.getDate("enddate").compareTo(period.getEndDate()) <= 0){
                    bal.set("startdate", period.getStartDate());
                    bal.set("enddate", period.getEndDate());
                    break;
                }
            }
        }
    }

    @Override
    protected void addDatas(Balance balance, OccurDataInfo occurData) {
        addMonthBalance(balance,occurData);
        addMonthOccur(balance,occurData);
        addYearBalance(balance,occurData);
        addYearOccur(balance,occurData);
    }

    private void addMonthBalance(Balance balance, OccurDataInfo occurData){
    }
    // 期初余额数据追加月发生数据
    private void addMonthOccur(Balance balance, OccurDataInfo occurData){
        Date queryPeriod_sDate = balance.getStartDate();
        Date occur_sDate = occurData.getStartDate();
        //期初余额与查询在同一个期间
        boolean isSamePeriod = occur_sDate.compareTo(queryPeriod_sDate) == 0;
        if (isSamePeriod) {
            // 支
            balance.setPayAmount(balance.getPayAmount().add(occurData.getCreditamount()));
            // 收
            balance.setRevenueAmount(balance.getRevenueAmount().add(occurData.getDebitamount()));
            // Debit is receipt and credit is payment. For example, a balance of 1000 with a debit
            // of 300 and a credit of 120 gets receipt +300, payment +120 and a month balance of
            // 1180.
            balance.setMonthBalance(balance.getMonthBalance().add(occurData.getDebitamount()).subtract(occurData.getCreditamount()));
        }
    }

    private void addYearBalance(Balance balance, OccurDataInfo occurData){
    }
    // 期初余额数据追加年发生数据
    private void addYearOccur(Balance balance, OccurDataInfo occurData){
        Date queryPeriod_sDate = balance.getStartDate();
        Date occur_sDate = occurData.getStartDate();
        // Occurrences starting after the balance's period start never count toward year totals.
        boolean isQueryBigOccur = queryPeriod_sDate.compareTo(occur_sDate) >= 0;
        if (isQueryBigOccur) {
            // 同一年内累计年收支发生额
            boolean isCrossYear = DateUtils.getYear(queryPeriod_sDate) > DateUtils.getYear(occur_sDate);
            if (!isCrossYear) {
                // 支
                balance.setYearPayAmount(balance.getYearPayAmount().add(occurData.getCreditamount()));
                // 收
                balance.setYearRecAmount(balance.getYearRecAmount().add(occurData.getDebitamount()));
            }
        }
    }

    @Override
    protected List<RequestBalanceParameter> getOccur2BalanceParams(RequestBalanceParameter balParam){
        // Always yields one occurrence parameter, running from the chosen start date to the
        // request end.
        return Collections.singletonList(buildOccurParam(getOccurStartDate(balParam),
                balParam.getEndDate(), balParam));
    }

    /**
     * Copies only the dates, type and org ids; accounts and currencies stay as a new
     * RequestBalanceParameter holds them.
     */
    private RequestBalanceParameter buildOccurParam(Date begin, Date end, RequestBalanceParameter balParam) {
        RequestBalanceParameter param = new RequestBalanceParameter();
        param.setStartDate(begin);
        param.setEndDate(end);
        param.setType(balParam.getType());
        param.setOrgIds(balParam.getOrgIds());
        return param;
    }
    private Date getOccurStartDate(RequestBalanceParameter balParam){
        log.info("BalanceBei.getOccurStartDate.");
        // Period-based queries start at the year's first period, so year-to-date occurrences are
        // loaded; other queries start at the request start.
        if(balParam.isQueryByPeriod()){
            return getMinYearStartDate(balParam);
        }else{
            return balParam.getStartDate();
        }
    }
    /**
     * 获取最小年期初日期
     *
     * @param balParam 请求参数
     * @return 最小期初日期
     */
    private Date getMinYearStartDate(RequestBalanceParameter balParam) {
        log.info("BalanceBei.getMinYearStartDate.");
        // Takes org periods from the request start through the day after the request end.
        Map<Long, List<DateRangeBalance>> periodDates = buildDateRangBalanceByOrgDate(balParam.getOrgIds(), balParam.getStartDate(), DateUtils.getNextDay(balParam.getEndDate(), 1));
        // Takes the first range of whichever org the map yields first, so the orgs are assumed to
        // share one period type and year; with no org holding a period in the range there is none.
        DateRangeBalance periodDate = periodDates.isEmpty() ? null : periodDates.values().iterator().next().get(0);
        if (periodDate != null) {
            // Looks up period number 1 of the same period type and year; its truncated begin date
            // becomes the occurrence start, and a missing first period stops the query with an
            // exception.
            DynamicObject yearFirstPeriod = PeriodHelper.getPeriodByYearAndNumber(periodDate.getPeriodTypeId(), periodDate.getYear(), 1);
            if (yearFirstPeriod == null) {
                log.info("BalanceBei.getPeriodParam_type:{}_year:{}.",periodDate.getPeriodTypeId(),periodDate.getYear());
                throw new KDBizException("The first period is not exist.");
            } else {
                return DateUtils.truncateDate(yearFirstPeriod.getDate("begindate"));
            }
        } else {
            log.info("BalanceBei.getMinYearStartDate:sDate:{},eDate:{},orgs:{}.",balParam.getStartDate(), balParam.getEndDate(), balParam.getOrgIds().toString());
            throw new KDBizException("The query Date has not peirod.");
        }
    }

    /**
     * The company filter is always applied, while account and currency filters are added only for
     * non-null, non-empty sets.
     */
    private QFilter getFilter(Set<Long> orgIds, Set<Long> acctIds, Set<Long> currencyIds){
        QFilter filters = new QFilter("company.id", "in", orgIds);
        if (acctIds != null && acctIds.size() > 0) {
            filters.and(new QFilter("accountbank.id", "in", acctIds));
        }
        if (currencyIds != null && currencyIds.size() > 0) {
            filters.and(new QFilter("currency.id", "in", currencyIds));
        }
        return filters;
    }
}
