/*
 * Builds a bank balance report DataSet per organisation, bank account and currency by reading
 * balance rows from bei_bankbalance and transaction rows from bei_transdetail. getReportBalanceDs
 * drives the work: balances and transaction amounts each go down a by-date path, giving one row
 * per key stamped with the start date, or a by-period path. On the by-period path, getPeriodMap
 * expands the period range, and bei_addPeriodData and bei_addYearData build per-period figures and
 * year-opening or year-to-date figures. getPeriodMap also writes start and end dates back into the
 * query parameter, and the query filters later read those dates. The latest balance per key is
 * found by grouping on the key with the maximum date and joining back.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.service.report.DealDsUtil;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.BalanceQueryParam;
import kd.fi.cas.business.balancemodel.service.report.reportbalance.entity.PeriodParam;
import kd.fi.cas.enums.TimeTypeEnum;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

public class ReportBalanceBei {
    private static Log log = LogFactory.getLog(ReportBalanceBei.class);

    /**
     * Both sides reach the union with the same column names. The grouping then folds balance rows
     * and transaction rows into one row per period and key and sums every amount column. fyear is
     * not among the grouping columns; the by-period select in bei_dsAddData has already dropped
     * it.
     */
    public DataSet getReportBalanceDs( BalanceQueryParam queryParam ) throws Exception {
        log.info( "ReportBalanceBei.getBalances." );
        DataSet bei_bal = bei_getBalance( queryParam );
        // 期间，年确定后，发生取值起，止日期
        DataSet bei_occur = bei_getOccur( queryParam );
        bei_bal = bei_bal.union( bei_occur );
        log.info( "ReportBalanceBei.getBalances.end" );
        DataSet rs = bei_bal.groupBy( new String[]{ "fperiod", "fperiodname", "fstartdate", "forgid", "ftype", "facctid", "fcurrencyid", "sumlevel" } )
                .sum( "fbalance" ).sum( "fdebitamount" ).sum( "fcreditamount" )
                .sum( "fyearbalance" ).sum( "fyeardebitamount" ).sum( "fyearcreditamount" ).finish();
        // Both inputs are closed only after the grouped DataSet has been built from them. The
        // caller gets rs and must close it.
        DealDsUtil.closeDs( bei_bal, bei_occur );
        return rs;
    }

    /**
     * A null input returns a new empty DataSet, so callers never union or select on null. Grouping
     * on fyear, fperiod and fstartdate merges the period rows and year rows that share them. For
     * example, a period row with debit 5 and a year row with year debit 12 for the same period and
     * key become one row holding both.
     */
    private DataSet bei_sum( DataSet rs ) {
        if ( rs == null ) {
            return DealDsUtil.newDs();
        }
        return rs.groupBy( new String[]{ "fyear", "fperiod", "fperiodname", "forgid", "ftype", "facctid", "fcurrencyid", "sumlevel", "fstartdate" } )
                .sum( "fbalance" ).sum( "fdebitamount" ).sum( "fcreditamount" )
                .sum( "fyearbalance" ).sum( "fyeardebitamount" ).sum( "fyearcreditamount" ).finish();
    }

    /**
     * Keeps only the latest fstartdate for each type, organisation, account and currency key.
     * bei_getMaxDataRowDs joins this back onto the full rows.
     */
    private DataSet bei_dsGroupBy( DataSet ds ) {
        return ds.groupBy( new String[]{ "ftype", "forgid", "facctid", "fcurrencyid" } ).max( "fstartdate" ).finish();
    }

    /**
     * In BYDATE mode the balance query only returns rows dated before the query start date, so the
     * latest of them per key is the opening balance. That row is restamped with the start date and
     * padded with zero columns.
     */
    private DataSet bei_getBalance( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.bei_getBalance." );
        DataSet ds_bei = bei_queryBalance( queryParam );
        if ( queryParam.getTimeType() == TimeTypeEnum.BYDATE ) {
            Date startDate = queryParam.getStartDate();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
            Date bDate = DateUtils.getDataFormat( startDate, true );

            DataSet ds = bei_getMaxDataRowDs( ds_bei );
            // The column list and its order match the BYDATE select in bei_getOccur, so
            // getReportBalanceDs can union the two.
            return ds.select( new String[]{ "ftype", "forgid", "facctid", "fcurrencyid", "to_date('" + sdf.format( bDate ) + "','yyyy-MM-dd') as fstartdate", "fbalance", "0 as fdebitamount", "0 as fcreditamount",
                    "0 as sumlevel", "0 as fyearbalance", "0 as fyeardebitamount", "0 as fyearcreditamount",
                    "0 as fperiod", "'' as fperiodname" } );
        } else {
            // Every other time type goes through the period builders with isOccur false.
            return bei_dsAddData( ds_bei, queryParam, false );
        }
    }

    /**
     * 按期间类型，看是否添加全部期间数据，还是只要最后期间数据
     *
     * @param ds         表数据
     * @param queryParam 查询条件
     * @param isOccur    是否处理发生数
     */
    private DataSet bei_dsAddData( DataSet ds, BalanceQueryParam queryParam, boolean isOccur ) {
        // Both builders read copies of ds, so ds is still open here for the second call and is
        // closed at the end.
        DataSet ds_Period = bei_addPeriodData( ds, queryParam, isOccur );
        DataSet ds_Year = bei_addYearData( ds, queryParam, isOccur );
        DataSet ds_all = null;
        if ( isOccur ) { // 有效期间发生数，不会相同，合并即可
            ds_all = ds_Period.union( ds_Year );

        } else { // 余额要去重
            // Each period balance row is paired with its year's opening balance on the four key
            // columns plus fyear. The three year columns come only from the right-hand side, and
            // the period columns only from the left.
            ds_all = ds_Period.fullJoin( ds_Year )
                    .on( "ftype", "ftype" ).on( "forgid", "forgid" ).on( "facctid", "facctid" ).on( "fcurrencyid", "fcurrencyid" )
                    .on( "fyear", "fyear" )
                    .select( new String[]{ "ftype", "forgid", "facctid", "fcurrencyid", "fstartdate", "fperiod", "fperiodname", "sumlevel", "fyear", "fbalance", "fdebitamount", "fcreditamount" }, new String[]{ "fyearbalance", "fyeardebitamount", "fyearcreditamount" } ).finish();
        }
        // fyear is dropped here, leaving the same fourteen column names that the BYDATE selects
        // produce.
        ds_all = ds_all.select( new String[]{ "ftype", "forgid", "facctid", "fcurrencyid", "fstartdate", "fperiod", "fperiodname",
                "sumlevel", "fbalance", "fdebitamount", "fcreditamount",
                "case when fyearbalance = null then 0 else fyearbalance end as fyearbalance",
                "case when fyeardebitamount = null then 0 else fyeardebitamount end as fyeardebitamount",
                "case when fyearcreditamount = null then 0 else fyearcreditamount end as fyearcreditamount"
        } );
        DealDsUtil.closeDs( ds_Year, ds_Period, ds );
        return ds_all;
    }

    /**
     * 按期间添加数据时，筛选多个期间数据 条件 获取
     *
     * @param periodParam 期间
     * @param isOccur     是否处理发生数
     */
    private String getFilter_periodData( PeriodParam periodParam, boolean isOccur ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        // 处理期间发生数时，取结束日期
        if ( isOccur ) {
            Date bDate = DateUtils.getDataFormat( periodParam.getStartDate_period(), true );
            Date eDate = DateUtils.getDataFormat( periodParam.getEndDate_period(), false );
            return String.format( "fstartdate >= to_date('%1$s','yyyy-MM-dd') and fstartdate <= to_date('%2$s','yyyy-MM-dd HH:mm:ss.SSS')", sdf.format( bDate ), sdf.format( eDate ) );
        } else { // 处理期间余额时，查询开始及之前余额（数据也会重复）
            Date bDate = DateUtils.getDataFormat( periodParam.getStartDate_period(), true );
            return String.format( "fstartdate < to_date('%1$s','yyyy-MM-dd')", sdf.format( bDate ) );
        }
    }

    /**
     * 按期间添加数据时，每期间有效数据 条件 获取
     *
     * @param periodParam 期间
     * @param isOccur     是否处理发生数
     */
    private String getFilter_yearData( PeriodParam periodParam, boolean isOccur ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        Date bDate = DateUtils.getDataFormat( periodParam.getStartDate_year(), false );
        // 处理期间发生数时，取结束日期
        if ( isOccur ) {
            Date eDate = DateUtils.getDataFormat( periodParam.getEndDate_period(), false );
            return String.format( "to_date(fstartdate,'yyyy-MM-dd') >= to_date('%1$s','yyyy-MM-dd') and fstartdate < to_date('%2$s','yyyy-MM-dd HH:mm:ss.SSS')", sdf.format( bDate ), sdf.format( eDate ) );
        } else { // 处理年初余额时，查询年初之前余额（数据也会重复）
            return String.format( "to_date(fstartdate,'yyyy-MM-dd') < to_date('%1$s','yyyy-MM-dd')", sdf.format( bDate ) );
        }
    }

    /**
     * 按期间添加数据时，每期间有效数据组装 原期间数据
     */
    private String[] getSelField_periodData( PeriodParam periodParam, Map< Integer, PeriodParam > periodMap, boolean isOccur ) {
        Date startDate = periodParam.getStartDate_period();
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        Date bDate = DateUtils.getDataFormat( startDate, true );

        if ( isOccur ) {
            return new String[]{ periodParam.getYear() + " as fyear", "ftype", "forgid", "facctid", "fcurrencyid", "0 as sumlevel",
                    "to_date('" + sdf.format( bDate ) + "','yyyy-MM-dd') as fstartdate",
                    "0 as fbalance", "fdebitamount", "fcreditamount", "0 as fyearbalance", "0 as fyeardebitamount", "0 as fyearcreditamount",
                    getPeriod( periodMap, startDate ) + " as fperiod", "'" + getPeriodName( periodMap, startDate ) + "' as fperiodname" };
        } else {
            return new String[]{ periodParam.getYear() + " as fyear", "ftype", "forgid", "facctid", "fcurrencyid", "0 as sumlevel",
                    "to_date('" + sdf.format( bDate ) + "','yyyy-MM-dd') as fstartdate",
                    "fbalance", "0 as fdebitamount", "0 as fcreditamount", "0 as fyearbalance", "0 as fyeardebitamount", "0 as fyearcreditamount",
                    getPeriod( periodMap, startDate ) + " as fperiod", "'" + getPeriodName( periodMap, startDate ) + "' as fperiodname" };
        }
    }

    /**
     * 按期间添加数据时，每期间有效数据组装 原年度数据
     */
    private String[] getSelField_yearData( PeriodParam periodParam, Map< Integer, PeriodParam > periodMap, boolean isOccur ) {
        SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
        if ( isOccur ) {
            Date startDate = periodParam.getStartDate_period();
            Date bDate = DateUtils.getDataFormat( startDate, true );
            return new String[]{ periodParam.getYear() + " as fyear", "ftype", "forgid", "facctid", "fcurrencyid", "0 as sumlevel",
                    "to_date('" + sdf.format( bDate ) + "','yyyy-MM-dd') as fstartdate",
                    "0 as fbalance", "0 as fdebitamount", "0 as fcreditamount", "0 as fyearbalance", "fdebitamount as fyeardebitamount", "fcreditamount as fyearcreditamount",
                    getPeriod( periodMap, startDate ) + " as fperiod", "'" + getPeriodName( periodMap, startDate ) + "' as fperiodname" };
        } else {
            Date startDate = periodParam.getStartDate_year();
            Date bDate = DateUtils.getDataFormat( startDate, true );
            return new String[]{ periodParam.getYear() + " as fyear", "ftype", "forgid", "facctid", "fcurrencyid", "0 as sumlevel",
                    "to_date('" + sdf.format( bDate ) + "','yyyy-MM-dd') as fstartdate",
                    "0 as fbalance", "0 as fdebitamount", "0 as fcreditamount", "fbalance as fyearbalance", "0 as fyeardebitamount", "0 as fyearcreditamount",
                    "0 as fperiod", "'' as fperiodname" };
        }
    }

    /**
     * 按期间按期间类型，添加中间期间信息，只添加最后一期间信息
     *
     * @param ds         表数据
     * @param queryParam 查询条件
     * @param isOccur    是否处理发生数
     */
    private DataSet bei_addPeriodData( DataSet ds, BalanceQueryParam queryParam, boolean isOccur ) {
        log.info( "ReportBalanceBei.bei_addPeriodData." );
        // 获取时间条件组
        Map< Integer, PeriodParam > periodMap = getPeriodMap( queryParam );
        if ( periodMap == null || periodMap.size() == 0 ) {
            return ds;
        }
        DataSet ds_periods = null;
        Collection< PeriodParam > periodPara = periodMap.values();
        for ( PeriodParam periodP : periodPara ) {
            String filter = getFilter_periodData( periodP, isOccur );
            // Each period filters its own copy, so the source stays readable for the next period
            // and for bei_addYearData.
            DataSet ds_period = ds.copy().filter( filter );
            // 余额处理一下，只取日期最大的一行
            if ( !isOccur ) {
                // Many balance dates can fall before the period start, so only the latest row per
                // key is kept.
                ds_period = bei_getMaxDataRowDs( ds_period );
            }

            ds_period = ds_period.select( getSelField_periodData( periodP, periodMap, isOccur ) );
            // The first slice is copied because ds_period is closed right after.
            ds_periods = ds_periods == null ? ds_period.copy() : ds_periods.union( ds_period );
            DealDsUtil.closeDs( ds_period );
        }
        log.info( "ReportBalanceBei.bei_addPeriodData.end" );
        return bei_sum( ds_periods );
    }

    /**
     * 按年度按期间类型，添加中间期间信息，确定到年，一年一组值 ，取每年第一期间信息
     *
     * @param ds         表数据
     * @param queryParam 查询条件
     * @param isOccur    是否处理发生数
     */
    private DataSet bei_addYearData( DataSet ds, BalanceQueryParam queryParam, boolean isOccur ) {
        log.info( "ReportBalanceBei.bei_addYearData." );
        // 获取时间条件组
        Map< Integer, PeriodParam > periodMap = getPeriodMap( queryParam );
        if ( periodMap == null || periodMap.size() == 0 ) {
            return ds;
        }
        DataSet ds_periods = null;
        Collection< PeriodParam > periodPara = periodMap.values();
        Set< Integer > year_dones = new HashSet<>( 16 );
        for ( PeriodParam periodP : periodPara ) {
            int year = periodP.getYear();
            // For balances, only the first period seen in each year passes. The map's iteration
            // order does not matter, because every period of a year yields the same year start and
            // the same selected fields.
            if ( isOccur || ( !isOccur && year_dones.add( year ) ) ) {

                String filter = getFilter_yearData( periodP, isOccur );
                DataSet ds_period = ds.copy().filter( filter );
                // 余额处理一下，只取日期最大的一行
                if ( !isOccur ) {
                    ds_period = bei_getMaxDataRowDs( ds_period );
                }

                ds_period = ds_period.select( getSelField_yearData( periodP, periodMap, isOccur ) );
                ds_periods = ds_periods == null ? ds_period.copy() : ds_periods.union( ds_period );
                DealDsUtil.closeDs( ds_period );

            }
        }
        log.info( "ReportBalanceBei.bei_addYearData.end" );
        return bei_sum( ds_periods );
    }

    /**
     * 余额组id 查询初期余额
     *
     * @param queryParam 查询条件
     */
    private DataSet bei_queryBalance( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.bei_getBal." );
        String selFileds = "'2' as ftype,company.id as forgid,accountbank.id as facctid,currency.id as fcurrencyid,bizdate as fstartdate,amount as fbalance";
        QFilter filters = getFilter( queryParam );
        // The cutoff comes from getBalEndDate. In BYPERIOD mode, that method's call to
        // getPeriodMap also sets the start and end dates on queryParam.
        QFilter dateFilter = new QFilter( "bizdate", "<", DateUtils.truncateDate( getBalEndDate( queryParam ) ) );
        filters.and( dateFilter );
        log.info( "ReportBalanceBei.bei_getBal.filter:{}", filters.toString() );
        return QueryServiceHelper.queryDataSet( this.getClass().getName(), "bei_bankbalance", selFileds, filters.toArray(), null );
    }

    /**
     * 只获取余额最后一条记录
     *
     * @param ds 余额表数据
     */
    private DataSet bei_getMaxDataRowDs( DataSet ds ) {
        DataSet ds_groupby = bei_dsGroupBy( ds.copy() );
        ds = ds.join( ds_groupby ).on( "ftype", "ftype" ).on( "forgid", "forgid" ).on( "facctid", "facctid" ).on( "fcurrencyid", "fcurrencyid" ).on( "fstartdate", "fstartdate" ).select( new String[]{ "ftype", "forgid", "facctid", "fcurrencyid", "fstartdate", "fbalance" } ).finish();
        DealDsUtil.closeDs( ds_groupby );
        return ds;
    }

    /**
     * 获取银行发生金额
     *
     * @param queryParam 查询条件
     */
    private DataSet bei_getOccur( BalanceQueryParam queryParam ) {
        log.info( "BeiBalance.bei_getBalance." );
        DataSet ds = bei_queryOccur( queryParam );
        if ( queryParam.getTimeType() == TimeTypeEnum.BYDATE ) {
            Date startDate = queryParam.getStartDate();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss.SSS" );
            Date bDate = DateUtils.getDataFormat( startDate, true );
            return ds.select( new String[]{ "ftype", "forgid", "facctid", "fcurrencyid", "to_date('" + sdf.format( bDate ) + "','yyyy-MM-dd') as fstartdate", "0 as fbalance", "fdebitamount", "fcreditamount", "0 as sumlevel",
                    "0 as fyearbalance", "0 as fyeardebitamount", "0 as fyearcreditamount", "0 as fperiod", "'' as fperiodname" } );
        } else {
            return bei_dsAddData( ds, queryParam, true );
        }
    }

    /**
     * 根据银行组id， 起始日期，结束日期 查询发生金额
     *
     * @param queryParam 查询条件
     */
    private DataSet bei_queryOccur( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.bei_getOccur." );
        String selFileds = "'2' as ftype,company.id as forgid,accountbank.id as facctid,currency.id as fcurrencyid, bizdate as fstartdate,debitamount as fcreditamount,creditamount as fdebitamount";
        // 写入过滤条件
        QFilter filters = getFilter( queryParam );
        // 取起始日期
        QFilter dateFilter = new QFilter( "bizdate", ">=", DateUtils.truncateDate( getOccurStartDate( queryParam ) ) );
        filters.and( dateFilter );
        // 取结束日期次日之前
        dateFilter = new QFilter( "bizdate", "<", DateUtils.getNextDay( DateUtils.truncateDate( queryParam.getEndDate() ), 1 ) );
        filters.and( dateFilter );
        log.info( "ReportBalanceBei.bei_getOccur.filter:{}", filters.toString() );
        return QueryServiceHelper.queryDataSet( this.getClass().getName(), "bei_transdetail", selFileds, filters.toArray(), null );
    }


    /**
     * In period mode, transactions are read from the start of the earliest year in range. This
     * lets year-to-date totals cover periods before the first chosen one.
     */
    private Date getOccurStartDate( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.getOccurStartDate." );
        if ( queryParam.getTimeType() == TimeTypeEnum.BYDATE ) {
            return queryParam.getStartDate();
        } else {
            return getMinYearStartDate( queryParam );
        }
    }

    /**
     * In BYPERIOD mode this returns the start of the periodTo period when the map holds it.
     * Otherwise it returns the start date, which getPeriodMap has just set from periodFrom's begin
     * date.
     */
    private Date getBalEndDate( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.getBalEndDate." );
        if ( queryParam.getTimeType() == TimeTypeEnum.BYPERIOD ) {
            Map< Integer, PeriodParam > periodMap = getPeriodMap( queryParam );
            if ( periodMap == null ) {
                return queryParam.getStartDate();
            }
            Collection< PeriodParam > periods = periodMap.values();
            for ( PeriodParam period : periods ) {
                if ( period.getPeriodId().equals( queryParam.getPeriodTo() ) ) {
                    return period.getStartDate_period();
                }
            }
        }
        return queryParam.getStartDate();
    }

    /**
     * Returns the year start of the lowest periodyear in the map, or null when the map is null or
     * empty. For example, a map with years 7 and 8 returns year 7's first-period begin date. 9999
     * is the starting bound, so only years below it can be picked.
     */
    private Date getMinYearStartDate( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.getMinYearStartDate." );
        Map< Integer, PeriodParam > periodMap = getPeriodMap( queryParam );
        if ( periodMap == null || periodMap.size() == 0 ) {
            return null;
        }
        int yearMin = 9999;
        Date yearMin_StartDate = null;
        Collection< PeriodParam > periodPara = periodMap.values();
        for ( PeriodParam periodP : periodPara ) {
            int year = periodP.getYear();
            if ( year < yearMin ) {
                yearMin = year;
                yearMin_StartDate = periodP.getStartDate_year();
            }
        }
        return yearMin_StartDate;
    }

    /**
     * 获取组织、银行账号、币别查询条件
     *
     * @param queryParam 查询条件
     */
    private QFilter getFilter( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceBei.getFilter." );
        QFilter filters = new QFilter( "company.id", "in", queryParam.getOrgIds() );
        // 银行账号过滤
        Set< Long > acctIds = queryParam.getBankAcctIds();
        if ( acctIds != null && acctIds.size() > 0 ) {
            filters.and( new QFilter( "accountbank.id", "in", acctIds ) );
        }
        // 币别过滤
        Set< Long > currencyIds = queryParam.getCurrencyIds();
        if ( currencyIds != null && currencyIds.size() > 0 ) {
            filters.and( new QFilter( "currency.id", "in", currencyIds ) );
        }
        return filters;
    }

    /**
     * Returns the id of the period whose dates hold the date, or 0 when no period does; period
     * numbers need not follow calendar months.
     */
    private long getPeriod( Map< Integer, PeriodParam > periodMap, Date date ) {
        PeriodParam period = periodMap != null ? ReportBalanceImpl.getPeriodOfDate( periodMap, date ) : null;
        return period != null ? period.getPeriodId() : 0;
    }

    /**
     * The result is placed inside a quoted literal in the select. It is the date formatted as
     * yyyy.MM when the map has entries, and empty otherwise.
     */
    private String getPeriodName( Map< Integer, PeriodParam > periodMap, Date date ) {
        return periodMap != null && periodMap.size() != 0 ? DateUtils.formatString( date, "yyyy.MM" ) : "";
    }

    /**
     * Only BYPERIOD gets a map; every other time type returns null. As a side effect, queryParam's
     * start and end dates are overwritten with the truncated begin date of periodFrom and end date
     * of periodTo. Every call repeats the period lookups.
     */
    private Map< Integer, PeriodParam > getPeriodMap( BalanceQueryParam queryParam ) {
        log.info( "ReportBalanceService.getPeriodMap." );
        if ( TimeTypeEnum.BYPERIOD != queryParam.getTimeType() ) {
            return null;
        } else {
            DynamicObject periodFrom = PeriodHelper.getPeriodById( queryParam.getPeriodFrom() );
            DynamicObject periodTo = PeriodHelper.getPeriodById( queryParam.getPeriodTo() );
            queryParam.setStartDate( DateUtils.truncateDate( periodFrom.getDate( "begindate" ) ) );
            queryParam.setEndDate( DateUtils.truncateDate( periodTo.getDate( "enddate" ) ) );

            int yearPeriodFrom = getYearPeriod( periodFrom );
            int yearPeriodTo = getYearPeriod( periodTo );
            Long periodFromId = periodFrom.getLong( "id" );
            Map< Integer, PeriodParam > periodMap = new HashMap<>( 16 );

            // The periodTo period is included. The walk stops past it, or earlier if getNextPeriod
            // finds no next period. getYearPeriod keys keep one entry per year and period number.
            while ( yearPeriodFrom <= yearPeriodTo ) {
                PeriodParam periodParam = getPeriodParam( periodFrom );
                periodMap.put( getYearPeriod( periodFrom ), periodParam );
                // The next period is looked up by id; the walk stops when there is none.
                periodFrom = PeriodHelper.getNextPeriod( periodFromId );
                if ( periodFrom == null ) {
                    break;
                }
                periodFromId = periodFrom.getLong( "id" );
                yearPeriodFrom = getYearPeriod( periodFrom );
            }
            return periodMap;
        }
    }

    /**
     * Fills one PeriodParam, including the begin date of period 1 in the same period type and
     * year. It throws KDBizException when that first period cannot be found.
     */
    private PeriodParam getPeriodParam( DynamicObject period ) {
        PeriodParam periodParam = new PeriodParam();
        periodParam.setYear( period.getInt( "periodyear" ) );
        periodParam.setPeriodId( period.getLong( "id" ) );
        periodParam.setPeriod( period.getInt( "periodnumber" ) );
        periodParam.setPeriodNumber( period.getString( "number" ) );
        periodParam.setStartDate_period( DateUtils.truncateDate( period.getDate( "begindate" ) ) );
        periodParam.setEndDate_period( DateUtils.getNextDay( period.getDate( "enddate" ), 0 ) );
        DynamicObject yearFirstPeriod = PeriodHelper.getPeriodByYearAndNumber( period.getLong( "periodtype.id" ), period.getInt( "periodyear" ), 1 );
        if ( yearFirstPeriod == null ) {
            log.info( "ReportBalanceService.getPeriodParam_type:{}_year:{}.", period.getLong( "periodtype.id" ), period.getInt( "periodyear" ) );
            throw new KDBizException( "the first period is not exist." );
        }
        periodParam.setStartDate_year( DateUtils.truncateDate( yearFirstPeriod.getDate( "begindate" ) ) );
        return periodParam;
    }

    /**
     * A null period throws.
     */
    private int getYearPeriod( DynamicObject period ) {
        if ( period == null ) {
            throw new KDBizException( "period is not exist." );
        }
        return getYearPeriod( period.getInt( "periodyear" ), period.getInt( "periodnumber" ) );
    }

    /**
     * Combines year and period into one comparable int. For example, year 1 period 12 gives 112
     * and year 2 period 1 gives 201, so keys order by year and then period as long as period
     * numbers stay below 100.
     */
    private int getYearPeriod( int year, int month ) {
        return year * 100 + month;
    }

}
