/*
 * Computes balances per organisation, account and currency for a date range. getBalances first
 * calls getBalancesData, which widens the request to whole accounting periods, stores each
 * organisation's periods in periodDates, loads raw balances through the getDataSource hook and
 * fills every period with a real, carried-forward or zero balance. Unless the request is by
 * period, getBalances_occur then shifts those period balances to the query date with amounts from
 * BalanceOccurDataService. The first pass folds amounts from the period start up to the query date
 * into monthStart. An optional second pass adds amounts up to the request end. periodDates is
 * instance state written on each call and read by later steps, so getBalancesData must run before
 * getDealBalances or doHasNoBalance.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalances;
import kd.fi.cas.business.balancemodel.check.BalanceModelCheckHelper;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.service.BalanceOccurDataService;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;

/**
 * <p> 期初数服务：通过函数从零开始计算期初数或通过累计发生额计算期初数
 */
public abstract class BalanceDataAbstract {
	protected static Log log = LogFactory.getLog(BalanceDataAbstract.class);
	/**
	 * Maps an organisation id to its non-adjustment periods inside the widened range, in ascending
	 * begin date. Organisations with the same period type share one list instance.
	 */
	protected Map<Long, List<DateRangeBalance>> periodDates;

	/**
	 * 获取期初数
	 *
	 * @param balParam  查询期初数的参数
	 * @param queryType 期初数是模式：是查询期初数，还是查询期初数+发生额模式
	 */
	public List<ResponseBalances> getBalances(RequestBalanceParameter balParam, BalanceQueryType queryType) throws Exception {
		List<ResponseBalances> returns = new ArrayList<>(16);
		log.info("{}.getBalances.begin.", this.getClass().getName());
		// Must come first, because it fills periodDates, which the occurrence steps below read.
		List<ResponseBalances> balanceDatas = getBalancesData(balParam);
		returns.addAll(addBalance(balParam, queryType, balanceDatas));
		log.info("{}.getBalances.end.", this.getClass().getName());
		return returns;
	}

	/**
	 * 判断是否查询余额数据返回。
	 */
	private List<ResponseBalances> addBalance(RequestBalanceParameter balParam, BalanceQueryType queryType, List<ResponseBalances> balanceDatas) {
		// By-period requests return whole-period balances unchanged. Other requests are moved to
		// the query date with occurrence amounts.
		if (balParam.isQueryByPeriod()) {
			return balanceDatas;
		} else {
			return getBalances_occur(balanceDatas, balParam, queryType);
		}
	}

	private List<ResponseBalances> getBalances_occur(List<ResponseBalances> balanceDatas, RequestBalanceParameter balParam, BalanceQueryType queryType) {
		List<ResponseBalances> returns = new ArrayList<>(16);
		log.info("{}.getBalances_occur.begin.", this.getClass().getName());
		// 根据期间分组余额数据，并获取发生额。
		Map<String, List<ResponseBalances>> balanceDataMap = balanceDatas.stream().collect(Collectors.groupingBy(e -> getOccurKey(e.getStartDate(), e.getEndDate()), Collectors.mapping(o -> o, Collectors.toList())));
		// The date the balance is wanted for, truncated to the day so it compares with the
		// truncated period dates below.
		Date paramDate_begin = getQueryBeginDate(balParam, queryType);
		List<RequestBalanceParameter> occurParams = new ArrayList<>(16);
		List<RequestBalanceParameter> occurParams_alone = new ArrayList<>(16);
		// 分组后，每组拿到第一条，生效日期和失效日期。
		for (Map.Entry<String, List<ResponseBalances>> balanceData : balanceDataMap.entrySet()) {
			List<ResponseBalances> balances = balanceData.getValue();
			// All members share the begin day by construction. The end date is read from this
			// first element.
			ResponseBalances anyBalance = balances.get(0);
			Date period_begin = DateUtils.truncateDate(anyBalance.getStartDate());
			Date period_end = DateUtils.truncateDate(anyBalance.getEndDate());
			addOccur(paramDate_begin, period_begin, period_end, occurParams, occurParams_alone, balances, queryType, returns, balParam);
		}
		// With no balance rows at all, one period still produces occurrence parameters, so
		// movements with no balance row can still be returned.
		doHasNoBalance(paramDate_begin, balanceDatas, occurParams, occurParams_alone, queryType, returns, balParam);
		log.info("occurParams:{}", occurParams.size());
		// First pass: amounts from each period begin towards the query date, with the end adjusted
		// through paramSumOrg. mixBalanceAndOccur folds them into monthStart.
		List<OccurDataInfo> occurDatas = BalanceOccurDataService.getInstance().buildOccurDatas(paramSumOrg(occurParams, balParam, true));
		mixBalanceAndOccur(returns, occurDatas, true, queryType);
		log.info("mixBalanceAndOccur_1:");
		this.doLogBalance(returns);
		// Second pass, only for query types with an end: amounts from the query date to the
		// request end. ENDDATE folds them into monthStart again. BEGINDATE_ENDOCCUR writes them to
		// pay and revenue amounts.
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
			log.info("occurParams_alone:{}", occurParams_alone.size());
			List<OccurDataInfo> occurDatas_alone = BalanceOccurDataService.getInstance().buildOccurDatas(paramSumOrg(occurParams_alone, balParam, false));
			log.info("occurDatas_alone:{}", occurDatas_alone.size());
			mixBalanceAndOccur(returns, occurDatas_alone, false, queryType);
		}
		return returns;
	}

	/**
	 * Sorts one period group into one of three cases. If the query date is the period's begin day,
	 * the balances are used as stored. If it falls after the begin and on or before the end,
	 * movement is needed from the period begin to the query date. Otherwise the group is neither
	 * returned nor queried. Example: for a period from the 1st to the 30th, a query date of the
	 * 10th takes the middle branch with a first-pass range from the 1st to the 10th.
	 */
	private void addOccur(Date paramDate_begin,
						  Date period_begin,
						  Date period_end,
						  List<RequestBalanceParameter> occurParams,
						  List<RequestBalanceParameter> occurParams_alone,
						  List<ResponseBalances> balances,
						  BalanceQueryType queryType,
						  List<ResponseBalances> returns,
						  RequestBalanceParameter balParam) {
		log.info("addOccur:{};{};{}.", paramDate_begin, period_begin, period_end);
		if (DateUtils.isSameDay(paramDate_begin, period_begin)) {
			occurParams_alone.addAll(doSameBeginDate(returns, balances, balParam, queryType, period_begin, period_end));
		} else if (paramDate_begin.compareTo(period_begin) > 0
				&& paramDate_begin.compareTo(period_end) <= 0) {
			occurParams_alone.addAll(doBetweenDate(returns, balances, balParam, queryType, period_begin, paramDate_begin));
			occurParams.add(buildOccurParam(period_begin, paramDate_begin, balParam));
		}
	}

	/**
	 * Used only when no balance came back. It takes the first period of whichever list the HashMap
	 * iterates first and passes an empty balance list, so only parameters are collected.
	 */
	private void doHasNoBalance(Date paramDate_begin,
								List<ResponseBalances> balanceDatas,
								List<RequestBalanceParameter> occurParams,
								List<RequestBalanceParameter> occurParams_alone,
								BalanceQueryType queryType,
								List<ResponseBalances> returns,
								RequestBalanceParameter balParam) {
		if ((balanceDatas == null || balanceDatas.size() == 0) && (periodDates != null && periodDates.size() > 0)) {
			DateRangeBalance range = periodDates.values().iterator().next().get(0);
			addOccur(paramDate_begin, range.getStartDate(), range.getEndDate(), occurParams, occurParams_alone, new ArrayList<>(0), queryType, returns, balParam);
		}
	}

	/**
	 * The period's own pay and revenue amounts are cleared because they would cover the whole
	 * period rather than the query range. The second-pass range starts at the query date and runs
	 * to the request end.
	 */
	private List<RequestBalanceParameter> doBetweenDate(List<ResponseBalances> returns, List<ResponseBalances> balances, RequestBalanceParameter balParam, BalanceQueryType queryType, Date period_begin, Date paramDate_begin) {
		this.setOccurZero(balances);
		returns.addAll(balances);
		List<RequestBalanceParameter> occur_alone = new ArrayList<>(16);
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
			Date paramDate_end = balParam.getEndDate();// 获取参数的结束日期
			occur_alone.add(this.buildOccurParam(paramDate_begin, paramDate_end, balParam));
		}
		return occur_alone;
	}

	/**
	 * Turns each balance into one that opens at its period's closing value (monthStart takes
	 * monthBalance) with zero movement. When the query type has an end, it asks for amounts from
	 * the period end to the request end.
	 */
	private List<RequestBalanceParameter> doSameEndDate(List<ResponseBalances> returns, List<ResponseBalances> balances, RequestBalanceParameter balParam, BalanceQueryType queryType, Date period_begin, Date period_end) {
		this.setOccurZero(balances);
		balances.forEach(e -> e.getBalance().setMonthStart(e.getBalance().getMonthBalance()));
		returns.addAll(balances);
		List<RequestBalanceParameter> occur_alone = new ArrayList<>(16);
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
			Date paramDate_end = balParam.getEndDate();// 获取参数的结束日期
			occur_alone.add(this.buildOccurParam(period_end, paramDate_end, balParam));
		}

		return occur_alone;
	}

	/**
	 * The stored balances already open on the query date, so no first-pass range is needed. If the
	 * request end falls on the period end, the period's own pay and revenue amounts are kept as
	 * the movement.
	 */
	private List<RequestBalanceParameter> doSameBeginDate(List<ResponseBalances> returns,
														  List<ResponseBalances> balances,
														  RequestBalanceParameter balParam,
														  BalanceQueryType queryType,
														  Date period_begin,
														  Date period_end) {
		returns.addAll(balances);
		List<RequestBalanceParameter> occur_alone = new ArrayList<>(16);
		// 期间内：结束日期不晚于期初数的失效日期，则不需要考虑期专表里数据的情况
		if (BalanceQueryType.BEGINDATE_ENDOCCUR == queryType || BalanceQueryType.ENDDATE == queryType) {
			Date paramDate_end = balParam.getEndDate();// 获取参数的结束日期
			if (!DateUtils.isSameDay(paramDate_end, period_end)) {
				// 结束日期晚于期初数的失效日期-意味需生成一个新的期初数参数。
				this.setOccurZero(balances);
				occur_alone.add(this.buildOccurParam(period_begin, paramDate_end, balParam));
			}
		}
		return occur_alone;
	}

	/**
	 * Any query type other than ENDDATE uses the request start date, including the default branch.
	 */
	private Date getQueryBeginDate(RequestBalanceParameter balParam, BalanceQueryType queryType) {
		Date paramDate_begin;
		switch (queryType) {
			case BEGINDATE:
			case BEGINDATE_ENDOCCUR:
				paramDate_begin = DateUtils.truncateDate(balParam.getStartDate());
				break;
			case ENDDATE:
				paramDate_begin = DateUtils.truncateDate(balParam.getEndDate());
				break;
			default:
				paramDate_begin = DateUtils.truncateDate(balParam.getStartDate());
		}
		return paramDate_begin;
	}

	/**
	 * Clears only pay and revenue amounts; monthStart and the year fields stay as they were.
	 */
	private void setOccurZero(List<ResponseBalances> balanceDatas) {
		balanceDatas.forEach(e -> e.getBalance().setPayAmount(BigDecimal.ZERO));
		balanceDatas.forEach(e -> e.getBalance().setRevenueAmount(BigDecimal.ZERO));
	}

	// 混合发生额和余额表
	private void mixBalanceAndOccur(List<ResponseBalances> balanceDatas, List<OccurDataInfo> occurDatas,
									boolean isBalance,
									BalanceQueryType queryType) {
		log.info("{}.mixBalanceAndOccur.begin.isBalance:{}.", this.getClass().getName(), isBalance ? "1" : "0");
		if (occurDatas == null || occurDatas.size() == 0) {
			return;
		}
		// Summing merges occurrence rows with equal keys before matching, so each balance row is
		// adjusted once per pass.
		Map<String, OccurDataInfo> occurDatasMap = BalanceOccurDataService.getInstance().sumOccurDatas(occurDatas);
		for (ResponseBalances balanceData : balanceDatas) {
			String balanceKey = getKey(balanceData);
			OccurDataInfo occurData = occurDatasMap.get(balanceKey);
			if (occurData != null) {
				BigDecimal balance = balanceData.getBalance().getMonthStart();
				BigDecimal creditAmt = occurData.getCreditamount();
				BigDecimal debitAmt = occurData.getDebitamount();
				/*
				 * 期初+发生额：（有余额的情况）期初+借方发生-贷方发生
				 * 期末：（有余额的情况）期初+借方发生-贷方发生
				 */
				if (isBalance || BalanceQueryType.ENDDATE == queryType) {
					balanceData.getBalance().setMonthStart(balance.add(debitAmt).subtract(creditAmt));// 借方发生+期初-贷方发生
				} else {
					/*
					 * 期间发生额：借方发生额，贷方发生额，直接取发生额
					 */
					balanceData.getBalance().setPayAmount(creditAmt);
					balanceData.getBalance().setRevenueAmount(debitAmt);
				}
				// Removing the matched entry leaves only occurrences without a balance row for the
				// loop below.
				occurDatasMap.remove(balanceKey);
			}
		}
		// 除去余额，还有发生额，数据库没有余额表的数据，还需要组装一份数据。
		for (Map.Entry<String, OccurDataInfo> occurData : occurDatasMap.entrySet()) {
			OccurDataInfo occur = occurData.getValue();
			ResponseBalances _occur = new ResponseBalances();
			_occur.setType(occur.getType().getValue());
			_occur.setOrgId(occur.getOrgid());
			_occur.setAccountId(occur.getAcctid());
			_occur.setCurrencyId(occur.getCurrencyid());
			_occur.setStartDate(occur.getStartDate());
			_occur.setEndDate(occur.getEndDate());
			Balance bal = new Balance();
			bal.setOrgId(occur.getOrgid());
			bal.setAccountId(occur.getAcctid());
			bal.setCurrencyId(occur.getCurrencyid());
			// With no stored balance the opening is taken as zero. Example: debit 50 and credit 20
			// give monthStart 30. Only the fields set here are filled on the new Balance.
			if (isBalance || BalanceQueryType.ENDDATE == queryType) {// 期间和期初使用余额计算正常余额
				bal.setMonthStart(occur.getDebitamount().subtract(occur.getCreditamount()));// 借方发生-贷方发生
			} else {// 期间发生额
				bal.setPayAmount(occur.getCreditamount());
				bal.setRevenueAmount(occur.getDebitamount());
			}
			_occur.setBalance(bal);
			balanceDatas.add(_occur);
		}
	}

	/**
	 * The key joins start date, organisation, account and currency, so rows from different periods
	 * never match each other.
	 */
	private String getKey(ResponseBalances balanceData) {
		return BalanceModelCheckHelper.getKey(balanceData.getStartDate(), balanceData.getOrgId(), balanceData.getAccountId(), balanceData.getCurrencyId());
	}

	/**
	 * 按日期维度 累计重复的参数
	 */
	protected List<RequestBalanceParameter> paramSumOrg(List<RequestBalanceParameter> occurParams, RequestBalanceParameter balParam, boolean isBalance) {
		List<RequestBalanceParameter> returns = new ArrayList<>(occurParams.size());
		Map<String, List<RequestBalanceParameter>> occurParamsMap = occurParams.stream().collect(Collectors.groupingBy(e -> getOccurKey(e.getStartDate(), e.getEndDate()), Collectors.mapping(o -> o, Collectors.toList())));
		// 分组后，每组拿到第一条，生效日期和失效日期。
		for (Map.Entry<String, List<RequestBalanceParameter>> balanceData : occurParamsMap.entrySet()) {
			List<RequestBalanceParameter> params = balanceData.getValue();
			RequestBalanceParameter anyParam = params.get(0);
			RequestBalanceParameter orgSum = new RequestBalanceParameter();
			orgSum.setOrgIds(getOccurQueryOrgIds(params, balParam, isBalance));
			orgSum.setAccountIds(balParam.getAccountIds());
			orgSum.setCurrencyIds(balParam.getCurrencyIds());
			orgSum.setStartDate(anyParam.getStartDate());
			// Only the first pass (isBalance true) passes the end date through
			// DateUtils.getLastDay. The second pass keeps the end as given.
			orgSum.setEndDate(isBalance ? DateUtils.getLastDay(anyParam.getEndDate(), 1) : anyParam.getEndDate());
			orgSum.setType(anyParam.getType());
			returns.add(orgSum);
		}
		log.info("BalanceDataAbstract.paramSumOrg;");
		this.doLogParams(isBalance, returns);
		return returns;
	}

	/**
	 * Sets only dates, type and organisations. Accounts and currencies are added later in
	 * paramSumOrg.
	 */
	private RequestBalanceParameter buildOccurParam(Date begin, Date end, RequestBalanceParameter balParam) {
		RequestBalanceParameter param = new RequestBalanceParameter();
		param.setStartDate(begin);
		param.setEndDate(end);
		param.setType(balParam.getType());
		param.setOrgIds(balParam.getOrgIds());
		return param;
	}

	/**
	 * 计算期初数或期末数
	 */
	private List<ResponseBalances> getBalancesData(RequestBalanceParameter balParam) throws Exception {
		try {
			Set<Long> orgIds = balParam.getOrgIds();
			Set<Long> accountIds = balParam.getAccountIds();
			Set<Long> currencyIds = balParam.getCurrencyIds();
			Date paStartDate = balParam.getStartDate();
			Date paEndDate = balParam.getEndDate();
			Map<Long, DynamicObject> orgPeriodsStart = PeriodHelper.getPeriodByOrgsDate(new ArrayList<>(orgIds), paStartDate);
			Date startDate = null, endDate = null;
			for (DynamicObject period : orgPeriodsStart.values()) {
				if (period == null) {
					continue;
				}
				Date start = period.getDate("begindate");
				// Keeps the earliest begin date seen so far.
				if (startDate != null && startDate.getTime() <= start.getTime()) {
					continue;
				}
				startDate = start;
			}
			if (startDate == null) {
				return new ArrayList<>();
			}
			Map<Long, DynamicObject> orgPeriodsEnd = PeriodHelper.getPeriodByOrgsDate(new ArrayList<>(orgIds), paEndDate);
			for (DynamicObject period : orgPeriodsEnd.values()) {
				if (period == null) {
					continue;
				}
				Date end = period.getDate("enddate");
				// Keeps the latest end date seen so far.
				if (endDate != null && endDate.getTime() >= end.getTime()) {
					continue;
				}
				endDate = end;
			}
			if (endDate == null) {
				return new ArrayList<>();
			}
			// Written here because getDealBalances and doHasNoBalance read it.
			periodDates = buildDateRangBalanceByOrgDate(orgIds, startDate, endDate);
			String type = balParam.getType();
			Map<String, BalanceData> dataSourceBalances = getDataSource(orgIds, accountIds, currencyIds, type, startDate, endDate, balParam);
			return convertBalances(getDealBalances(dataSourceBalances, balParam), type);
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * 根据组织，期初，期末，获取到期间
	 *
	 * @param orgIds
	 * @param startDate
	 * @param endDate
	 */
	protected Map<Long, List<DateRangeBalance>> buildDateRangBalanceByOrgDate(Set<Long> orgIds, Date startDate, Date endDate) {
		List<Long> orgIdList = new ArrayList<>(orgIds.size());
		orgIdList.addAll(orgIds);
		Map<Long, Long> periodTypeMap = PeriodHelper.getBatchPeriodTypeId(orgIdList);
		// With no period types the map is empty, so getDealBalances skips every entry and
		// doHasNoBalance adds nothing.
		if (periodTypeMap == null || periodTypeMap.size() == 0) {
			return new HashMap<>();
		}
		QFilter filters = new QFilter("begindate", ">=", startDate);
		filters.and(new QFilter("enddate", "<=", endDate));
		filters.and(new QFilter("periodtype", "in", periodTypeMap.values().stream().distinct().collect(Collectors.toList())));
		//排除调整期
		filters.and(new QFilter("isadjustperiod", "=", "0"));
		log.info("buildDateRangBalanceByOrgDate_formId:{};filter:{}", "bd_period", filters.toString());
		// Sorting by begin date is what keeps each type's list in ascending order, which
		// getDealBalances relies on when carrying balances forward.
		DynamicObjectCollection period = QueryServiceHelper.query("bd_period", "periodtype.id,id, periodyear,begindate, enddate,periodnumber", filters.toArray(), "begindate");
		Map<Long, List<DateRangeBalance>> periodTypeRanges = new HashMap<>(32);
		// 收集期间范围段
		Set<String> alreadys = new HashSet<>(12);
		for (DynamicObject dynamicValue : period) {
			Long periodTypeId = dynamicValue.getLong("periodtype.id");
			int year = dynamicValue.getInt("periodyear");
			int month = dynamicValue.getInt("periodnumber");
			Date sDate = dynamicValue.getDate("begindate");
			Date eDate = dynamicValue.getDate("enddate");
			// A period already seen for the same type, year and number is skipped, so each period
			// appears once in its list.
			if (!alreadys.add(periodTypeId + "" + year + month)) {
				continue;
			}
			List<DateRangeBalance> dateRangeBalances = periodTypeRanges.get(periodTypeId);
			if (dateRangeBalances == null) {
				dateRangeBalances = new ArrayList<>(16);
				periodTypeRanges.put(periodTypeId, dateRangeBalances);
			}
			dateRangeBalances.add(new DateRangeBalance(sDate, eDate, year, periodTypeId));
		}
		// 再根据组织获取
		Map<Long, List<DateRangeBalance>> periodDateRanges = new HashMap<>(32);
		for (Long orgId : orgIdList) {
			Long periodTypeId = periodTypeMap.get(orgId);
			// An org with no period type, or with no period in the range, gets no entry, so every
			// list in the map holds at least one period.
			List<DateRangeBalance> dateRangeBalances = periodTypeRanges.get(periodTypeId);
			if (dateRangeBalances != null) {
				periodDateRanges.put(orgId, dateRangeBalances);
			}
		}
		return periodDateRanges;
	}

	/**
	 * For every key it makes sure each of the organisation's periods has a balance. A stored
	 * balance for that begin date is used as is. Otherwise the nearest earlier balance is carried
	 * forward, and failing that a zero balance is made. Each made balance is stored back into
	 * balanceData, so the next period can carry forward from it. Entries with no balances, or
	 * whose organisation has no periods, are left out.
	 */
	protected Map<String, ResponseBalance> getDealBalances(Map<String, BalanceData> dataSourceBalances, RequestBalanceParameter balParam) throws Exception {
		Map<String, ResponseBalance> responseBalances = new HashMap<>(32);
		log.info("BalanceDataService.getDealBalances.begin.");
		try {
			if (dataSourceBalances.size() == 0) {
				return new HashMap<>(2);
			}
			for (Map.Entry<String, BalanceData> dataSourceBalance : dataSourceBalances.entrySet()) {
				String latKeys = dataSourceBalance.getKey();
				BalanceData balanceData = dataSourceBalance.getValue();
				Set<Date> startDates = balanceData.getStartDates();
				List<Balance> balances = balanceData.getBalances();
				if (balances.size() == 0) {
					continue;
				}
				Long orgId = balanceData.getOrgId();
				List<DateRangeBalance> dateRangeBalances = periodDates.get(orgId);
				if (dateRangeBalances == null || dateRangeBalances.size() == 0) {
					continue;
				}
				ResponseBalance responseBalance = responseBalances.get(latKeys);
				if (responseBalance == null) {
					responseBalance = new ResponseBalance();
					responseBalances.put(latKeys, responseBalance);
				}
				for (DateRangeBalance dateRangeBalance : dateRangeBalances) {
					Date sDate = dateRangeBalance.getStartDate();
					Date eDate = dateRangeBalance.getEndDate();
					Balance balance = balanceData.getBalance(sDate);
					int year = dateRangeBalance.getYear();
					if (balance != null) {
						responseBalance.setBalances(balance);
						responseBalance.setStartDates(sDate);
						responseBalance.setEndDates(eDate);
						continue;
					}
					// The period's own begin date is added before preDate, and a result equal to
					// sDate is treated as having no earlier balance.
					startDates.add(sDate);
					Date preDate = DateUtils.preDate(startDates, sDate);
					balance = balanceData.getBalance(preDate);
					// Example of carrying forward: if only the first of three periods has a
					// balance, with monthBalance 500, the second opens and closes at 500 with zero
					// movement, and the third then carries from the second.
					if (preDate.getTime() != sDate.getTime() && balance != null) {
						Balance nBalance = new Balance();
						nBalance.setYear(year);
						nBalance.setId(balance.getId());
						nBalance.setOrgId(balance.getOrgId());
						nBalance.setOrgName(balance.getOrgName());
						nBalance.setAccountId(balance.getAccountId());
						nBalance.setCurrencyId(balance.getCurrencyId());
						nBalance.setCurrencyName(balance.getCurrencyName());
						nBalance.setStartDate(sDate);
						nBalance.setEndDate(eDate);
						nBalance.setMonthStart(balance.getMonthBalance());
						nBalance.setMonthBalance(balance.getMonthBalance());
						nBalance.setPayAmount(BigDecimal.ZERO);
						nBalance.setRevenueAmount(BigDecimal.ZERO);
						nBalance.setStroke(0);
						// When the new period is in a later year, the year figures restart:
						// yearStart takes the previous yearBalance and the year movements are
						// zero. Within the same year they are copied unchanged.
						if (year > balance.getYear()) {
							nBalance.setYearStart(balance.getYearBalance());
							nBalance.setYearCredit(BigDecimal.ZERO);
							nBalance.setYearDebit(BigDecimal.ZERO);
							nBalance.setYearPayAmount(BigDecimal.ZERO);
							nBalance.setYearRecAmount(BigDecimal.ZERO);
							nBalance.setYearBalance(balance.getYearBalance());
						} else {
							nBalance.setYearStart(balance.getYearStart());
							nBalance.setYearCredit(balance.getYearCredit());
							nBalance.setYearDebit(balance.getYearDebit());
							nBalance.setYearPayAmount(balance.getYearPayAmount());
							nBalance.setYearRecAmount(balance.getYearRecAmount());
							nBalance.setYearBalance(balance.getYearBalance());
						}
						balanceData.setBalance(nBalance);
						responseBalance.setBalances(nBalance);
						responseBalance.setStartDates(sDate);
						responseBalance.setEndDates(eDate);
						continue;
					}
					// The zero balance borrows organisation, account and currency from the first
					// stored balance so its key still matches.
					Balance bal = balanceData.getBalances().get(0);
					balance = new Balance();
					balance.setYear(year);
					balance.setStartDate(sDate);
					balance.setEndDate(eDate);
					balance.setMonthStart(BigDecimal.ZERO);
					balance.setMonthBalance(BigDecimal.ZERO);
					balance.setPayAmount(BigDecimal.ZERO);
					balance.setRevenueAmount(BigDecimal.ZERO);
					balance.setStroke(0);
					balance.setOrgId(bal.getOrgId());
					balance.setAccountId(bal.getAccountId());
					balance.setCurrencyId(bal.getCurrencyId());
					balance.setYearBalance(BigDecimal.ZERO);
					balance.setYearCredit(BigDecimal.ZERO);
					balance.setYearDebit(BigDecimal.ZERO);
					balance.setYearPayAmount(BigDecimal.ZERO);
					balance.setYearRecAmount(BigDecimal.ZERO);
					balance.setYearStart(BigDecimal.ZERO);
					balanceData.setBalance(balance);
					responseBalance.setBalances(balance);
					responseBalance.setStartDates(sDate);
					responseBalance.setEndDates(eDate);
				}
			}
			return responseBalances;
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
	}

	/**
	 * Flattens every period balance of every key into its own row tagged with the request type.
	 * Null or empty entries produce nothing.
	 */
	private List<ResponseBalances> convertBalances(Map<String, ResponseBalance> balanceMap, String type) {
		List<ResponseBalances> result = new ArrayList<>(64);
		log.info("BalanceDataService.convertBalances.begin.type:{}", type);
		for (Map.Entry<String, ResponseBalance> balanceEntry : balanceMap.entrySet()) {
			ResponseBalance responseBalance = balanceEntry.getValue();
			if (responseBalance == null) {
				continue;
			}
			List<Balance> balances = responseBalance.getBalances();
			if (balances == null || balances.size() == 0) {
				continue;
			}
			for (Balance balance : balances) {
				ResponseBalances responseBalances = new ResponseBalances();
				responseBalances.setOrgId(balance.getOrgId());
				responseBalances.setAccountId(balance.getAccountId());
				responseBalances.setCurrencyId(balance.getCurrencyId());
				responseBalances.setStartDate(balance.getStartDate());
				responseBalances.setEndDate(balance.getEndDate());
				responseBalances.setType(type);
				responseBalances.setBalance(balance);
				result.add(responseBalances);
			}
		}
		return result;
	}

	/**
	 * Hook for subclasses to load raw balances for the widened range; this base version returns
	 * null. The keys it returns are reused as the keys of getDealBalances' result.
	 */
	protected Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds, String type, Date minStartDate, Date maxEndDate, RequestBalanceParameter balParams) {
		return null;
	}

	/**
	 * The key is the begin date's day, year included, so ranges of different years stay apart.
	 */
	protected String getOccurKey(Date begin, Date end) {
		return DateUtils.formatString(begin, "yyyy-MM-dd");
	}

	/**
	 * The default ignores params and isBalance and queries all requested organisations. Subclasses
	 * can narrow this.
	 */
	protected Set<Long> getOccurQueryOrgIds(List<RequestBalanceParameter> params, RequestBalanceParameter balParam, boolean isBalance) {
		return balParam.getOrgIds();
	}

	/**
	 * Logs always, unlike doLogBalance. Each parameter gives one line of type and dates.
	 */
	protected void doLogParams(boolean isBalance, List<RequestBalanceParameter> params) {
		if (params == null || params.size() == 0) {
			log.info("doLogParams.doLog:{};params is null.", isBalance ? "1" : "0");
			return;
		}
		log.info("doLogParams.doLog:{}.", isBalance ? "1" : "0");
		StringBuilder sq = new StringBuilder();
		for (RequestBalanceParameter param : params) {
			sq.append("type:").append(param.getType()).append(";")
					.append("startDate:").append(param.getStartDate()).append(";")
					.append("endtDate:").append(param.getEndDate()).append("\r\n");
		}
		log.info("doLogParams.doLog:{};{}", isBalance ? "1" : "0", sq.toString());
	}

	/**
	 * Writes one line for each start date of each entry, but only when isNeedLog allows it.
	 */
	protected void doLogBalance(Collection<ResponseBalance> balances) {
		if (this.isNeedLog() == false) {
			return;
		}
		if (balances == null || balances.size() == 0) {
			log.info("BalanceOldData.doLog: balances is null.");
			return;
		}
		StringBuilder sq = new StringBuilder();
		for (ResponseBalance balance : balances) {
			Set<Date> startDates = balance.getStartDates();
			for (Date startDate : startDates) {
				Balance bal = balance.getBalance(startDate);
				sq.append("sdate:").append(startDate).append(";")
						.append("orgid:").append(bal.getOrgId()).append(";")
						.append("monthStart:").append(bal.getMonthStart()).append(";")
						.append("monthBalance:").append(bal.getMonthBalance()).append(";")
						.append("payAmount:").append(bal.getPayAmount()).append(";")
						.append("revenueAmount:").append(bal.getRevenueAmount()).append("\r\n");
			}
		}
		log.info("BalanceOldData.doLog:{}", sq.toString());
	}


	/**
	 * Writes one line for each row; monthStart and the movement amounts are read from the row's
	 * Balance.
	 */
	protected void doLogBalance(List<ResponseBalances> balances) {
		if (this.isNeedLog() == false) {
			return;
		}
		if (balances == null || balances.size() == 0) {
			log.info("BalanceOldData.doLog: balances is null.");
			return;
		}
		StringBuilder sq = new StringBuilder();
		for (ResponseBalances balance : balances) {
			Balance bal = balance.getBalance();
			sq.append("sdate:").append(balance.getStartDate()).append(";")
					.append("orgid:").append(balance.getOrgId()).append(";")
					.append("monthStart:").append(bal.getMonthStart()).append(";")
					.append("monthBalance:").append(bal.getMonthBalance()).append(";")
					.append("payAmount:").append(bal.getPayAmount()).append(";")
					.append("revenueAmount:").append(bal.getRevenueAmount()).append("\r\n");
		}
		log.info("doLogBalance_2.doLog:{}", sq.toString());
	}

	/**
	 * Reads the cached extension config numbered fi.cas.report.log, limited to enabled rows.
	 * Logging is on only when its configvalue is exactly "true", and each call repeats the cache
	 * lookup.
	 */
	private boolean isNeedLog() {
		QFilter config = new QFilter("number", "=", "fi.cas.report.log");
		QFilter enable = new QFilter("enable", "=", "1");
		DynamicObject logConfig = BusinessDataServiceHelper.loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{config, enable});
		if (logConfig == null || !"true".equals(logConfig.getString("configvalue"))) {
			return false;
		}
		return true;
	}
}
