/*
 * Singleton service that runs three balance flows: initialization or anti-initialization from init
 * records, a full recalculation for a request, and a calculation driven by balance logs. Each flow
 * builds a map of new BalanceData, then loads the current balance table rows for the org ids it
 * has gathered, and passes both maps to a bean from CalculateServiceFactory chosen by operation
 * name, whose calculateData does the work. Only reCalculate opens a transaction. Every flow logs
 * an exception, rethrows it, and otherwise returns false.
 */
package kd.fi.cas.business.balancemodel.calculate.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.cas.business.balancemodel.calculate.CalculateServiceFactory;
import kd.fi.cas.business.balancemodel.calculate.ICalculateBalance;
import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dao.ICalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.enums.FromType;
import kd.fi.cas.business.balancemodel.log.helper.BalanceModelBalanceHelper;
import kd.fi.cas.util.StringUtils;

public class CalculateBalanceServiceService implements ICalculateBalanceService {

	private static Log logger = LogFactory.getLog(CalculateBalanceServiceService.class);

	private CalculateBalanceServiceService() {
	}

	/**
	 * Holder class: INSTANCE is created when getInstance first touches this class, and JVM class
	 * initialization makes that creation thread-safe without locking.
	 */
	static class Singleton {
		private static final CalculateBalanceServiceService INSTANCE = new CalculateBalanceServiceService();
	}

	public static CalculateBalanceServiceService getInstance() {
		return Singleton.INSTANCE;
	}

	@Override
	public boolean doInitOrAntiInit() throws Exception {
		try {
			ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
			// 获取初始化数据
			BalanceInitOrAnti balanceInitOrAnti = calculateBalanceDao.balance4InitORAnti();
			// Records are handled one at a time in list order, each with its own calculation bean.
			// This method opens no transaction, so an exception stops the loop and leaves the
			// records already handled as they are.
			for (BalanceInitOrAnti.BalanceInitOrAntiInit bai : balanceInitOrAnti.getBalanceInitOrAntiInitList()) {
				// A fresh set for each record, because balance4InitOrAnti adds this record's org
				// to it, which limits getDataSource to that one org.
				Set<Long> orgIds = new HashSet<>(8);
				String type = bai.getBalanceType();
				String tableName = BalanceUtil.getTableName(type);
				// 查询初始化需要处理的数据
				Map<String, BalanceData> initBalances = this.balance4InitOrAnti(bai, orgIds);
				// balance4InitOrAnti returns an empty map when the record has no account for its
				// type. The org was added to orgIds before that check, so the warning still names
				// it.
				if (initBalances == null || initBalances.size() == 0) {
					logger.warn("初始化日志中无数据，或数据异常。组织：{}", orgIds);
					continue;
				}
				String operation = "";
				String formType = bai.getFormType();
				// These four form types select the init bean; any other form type, including null,
				// selects the anti-init bean.
				if (FromType.INIT_CASH.getValue().equals(formType) || FromType.INIT_STATE.getValue().equals(formType) || FromType.RESET.getValue().equals(formType) || FromType.START_STATE.getValue().equals(formType)) {
					operation = "BALANCE_INIT";
				} else {
					operation = "BALANCE_ANTI_INIT";
				}
				// 查询当前余额表中的数据
				Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds, tableName, BalanceUtil.getEntityName(type));
				ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance().getBean(operation, dataSourceBalances, initBalances);
				// The bean also receives the raw form type, so it can tell apart kinds that share
				// the same operation.
				calculateBalance.setOperationType(formType);
				calculateBalance.calculateData();
			}
		} catch (Exception e) {
			logger.error("error:", e);
			throw e;
		}
		return false;
	}

	/**
	 * Recalculates the balances for the requested orgs and type inside one required transaction; a
	 * failure rolls it back and is thrown to the caller.
	 */
	@Override
	public boolean reCalculate(RequestBalanceParameter requestBalanceParameter) throws Exception {
		Set<Long> orgIds = requestBalanceParameter.getOrgIds();
		String type = requestBalanceParameter.getType();
		String tableName = BalanceUtil.getTableName(type);
		Date startDate = requestBalanceParameter.getStartDate();
		try (TXHandle tx = TX.required()) {
			try {
				Map<String, BalanceData> dailyBalances;
				// 按余额类型重置对账单或日记账的期初
				if (BalanceType.STATE.getValue().equals(type)) {
					Map<Long, DynamicObject> startInitState = BalanceModelBalanceHelper.resetStatement(orgIds);
					requestBalanceParameter.setStartInitState(startInitState);
				} else {
					Map<String, Boolean> resetJournals = BalanceModelBalanceHelper.resetJournal(orgIds, type);
					requestBalanceParameter.setResetJournals(resetJournals);
				}
				ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
				// 需要删除的余额日志ids
				Set<Long> undoBalanceLogIds = calculateBalanceDao.getUndoBalanceLogIds();
				// 流水日志数据
				dailyBalances = calculateBalanceDao.balanceData4Daily(requestBalanceParameter, type, tableName);
				// 获取余额表中的数据
				Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds, tableName, BalanceUtil.getEntityName(type));

				// 如果有数据源里有但是dailyBalances里没有这种数据，处理一下，加上一条对应的数据
				this.compareDailyAndSourceData(dataSourceBalances, dailyBalances, startDate);

				// bean的名字、数据源、数据
				ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance().getBean("BALANCE_RECALCULATE", dataSourceBalances, dailyBalances);
				if (undoBalanceLogIds != null) {
					calculateBalance.setUndoBalanceLogIds(undoBalanceLogIds);
				}
				calculateBalance.calculateData();
				// When current-period recomputation is requested, the reset gets the request's
				// start date; otherwise it gets null.
				if (requestBalanceParameter.getRecomputeCurrent()) {
					BalanceModelBalanceHelper.reset(type, orgIds, requestBalanceParameter.getStartDate());
				} else {
					BalanceModelBalanceHelper.reset(type, orgIds, null);
				}
			} catch (Exception e) {
				// The rollback is marked before rethrowing. The outer catch logs the same
				// exception again, so one failure is logged twice.
				tx.markRollback();
				logger.error("error:", e);
				throw e;
			}
		} catch (Exception e) {
			logger.error("error:", e);
			throw e;
		}
		return false;
	}

	@Override
	public boolean calculateLog(String type) throws Exception {
		try {
			logger.info("======begin CalculateBalanceServiceService==calculateLog, traceId:{}", RequestContext.get().getTraceId());
			// Starts empty and is passed first to balanceData4Log. getDataSource then gets the
			// same set, so it sees whatever org ids that call left in it; this order must be kept.
			Set<Long> orgIds = new HashSet<>(16);
			String tableName = BalanceUtil.getTableName(type);
			ICalculateBalanceDao calculateBalanceDao = CalculateBalanceDao.getInstance();
			Map<String, BalanceData> dealBalanceData = calculateBalanceDao.balanceData4Log(type, tableName, orgIds);
			Map<String, BalanceData> dataSourceBalances = calculateBalanceDao.getDataSource(orgIds, tableName, BalanceUtil.getEntityName(type));

			ICalculateBalance calculateBalance = CalculateServiceFactory.getInstance().getBean("BALANCE_LOG", dataSourceBalances, dealBalanceData);
			calculateBalance.calculateData();
			logger.info("======end CalculateBalanceServiceService==calculateLog, traceId:{}", RequestContext.get().getTraceId());
		} catch (Exception e) {
			logger.error("error:", e);
			throw e;
		}
		return false;
	}

	/*------------------------------------------------工具类------------------------------------------------*/

	/**
	 * 初始化数据整理：根据初始化日志构造期初余额数据
	 */
	private Map<String, BalanceData> balance4InitOrAnti(BalanceInitOrAnti.BalanceInitOrAntiInit bai, Set<Long> orgIds) {
		Map<String, BalanceData> initBalanceData = new HashMap<>();
		Long orgId = bai.getOrg().getLong("id");
		orgIds.add(orgId);
		String balanceType = bai.getBalanceType();
		DynamicObject account = null;
		// Only the cash type reads the cash account; every other type, the statement type
		// included, reads the bank account.
		if (BalanceType.CASH.getValue().equals(balanceType)) {
			// 现金账户
			account = bai.getCashAcct();
		} else {
			// 银行账户
			account = bai.getBankAcct();
		}
		if (account == null) {
			return new HashMap<>(2);
		}
		// 重置、初始化对账单、启用对账单时标记为重置
		boolean isReset = false;
		String formType = bai.getFormType();
		// INIT_CASH selects the init bean but is not counted as a reset here; only these three
		// form types set the reset flag.
		if (FromType.RESET.getValue().equals(formType) || FromType.INIT_STATE.getValue().equals(formType) || FromType.START_STATE.getValue().equals(formType)) {
			isReset = true;
		}
		Long accId = account.getLong("id");
		Long currencyId = bai.getCurrency().getLong("id");
		String latKey = StringUtils.joinKeyString("_", orgId, accId, currencyId);

		// The map was created in this call, so this lookup always misses and exactly one
		// BalanceData is made.
		BalanceData balanceData = initBalanceData.get(latKey);
		if (balanceData == null) {
			balanceData = new BalanceData();
			initBalanceData.put(latKey, balanceData);
		}
		// 初始化日志id
		Set<Long> initLogIds = new HashSet<>(2);
		initLogIds.add(bai.getId());
		DynamicObject period = bai.getPeriod();
		Balance balance = new Balance();
		String tableName = BalanceUtil.getTableName(balanceType);
		balance.setBalanceTableName(tableName);
		balance.setOrgId(orgId);
		balance.setAccountId(accId);
		balance.setCurrencyId(currencyId);
		// No movements exist yet, so the month-start and month-end balances both equal the record
		// amount, and payments and receipts are zero.
		balance.setMonthStart(bai.getAmount());
		balance.setMonthBalance(bai.getAmount());
		balance.setPayAmount(BigDecimal.ZERO);
		balance.setRevenueAmount(BigDecimal.ZERO);
		balance.setStartDate(period.getDate("begindate"));
		balance.setEndDate(period.getDate("enddate"));
		balance.setYear(period.getInt("periodyear"));
		balance.setMonth(period.getInt("periodnumber"));
		balance.setReset(isReset);
		// 初始化查询的账户余额均为月初余额，所以放入第0个
		balance.setStroke(0);
		balance.setInitLogIds(initLogIds);
		balance.setYearCredit(bai.getYearCredit());
		balance.setYearDebit(bai.getYearDebit());
		// True only for the statement balance type, so the bean can handle statement balances
		// apart from the other types.
		balance.setState(BalanceType.STATE.getValue().equals(balanceType));
		balanceData.setBalance(balance);
		balanceData.setStartDate(period.getDate("begindate"));
		return initBalanceData;
	}

	/**
	 * Only dimensions present in both maps are checked. Where the balance table has start dates
	 * that the daily data lacks, computeInSourceData adds zero-movement balances for them into
	 * dailyBalances, so the recalculation also covers those periods.
	 */
	private void compareDailyAndSourceData(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dailyBalances, Date startDate) {
		for (Map.Entry<String, BalanceData> dataSourceBalance : dataSourceBalances.entrySet()) {
			String lat = dataSourceBalance.getKey();
			BalanceData balanceData = dataSourceBalance.getValue();
			BalanceData dailyBalanceData = dailyBalances.get(lat);
			// 情况1：流水日志中无该维度的数据，不做处理
			if (dailyBalanceData == null) {
				logger.info("余额表中不存在维度为：{}的数据", lat);
				continue;
			}
			// 余额表中有而流水日志中没有的日期，补上对应的流水日志
			Set<Date> balanceDataStartDate = balanceData.getStartDates();
			Set<Date> dailyBalanceDataStartDate = dailyBalanceData.getStartDates();
			// 情况2：流水日志已包含余额表中的全部日期时不做处理，否则由下面的方法补齐缺少日期的余额
			if (dailyBalanceDataStartDate.containsAll(balanceDataStartDate)) {
				continue;
			}

			computeInSourceData(balanceDataStartDate, dailyBalanceDataStartDate, balanceData, dailyBalanceData, startDate);
		}
	}

	private void computeInSourceData(Set<Date> balanceDataStartDate, Set<Date> dailyBalanceDataStartDate, BalanceData balanceData, BalanceData dailyBalanceData,
									 Date startDate) {
		// source - daily
		Set<Date> remainDate = new HashSet<>(balanceDataStartDate);
		remainDate.removeAll(dailyBalanceDataStartDate);
		Set<Date> beforeStartDates = new HashSet<>(16);

		for (Date date : remainDate) {
			// startDate is dereferenced here, so it must be non-null whenever a dimension has
			// missing dates.
			if (date.getTime() < startDate.getTime()) {
				// 小于开始时间
				beforeStartDates.add(date);
			}
		}
		remainDate.removeAll(beforeStartDates);

		for (Date sourceStartDate : remainDate) {
			Balance sourceBalance = balanceData.getBalance(sourceStartDate);
			// A date with no balance object in the table data is skipped, and nothing is added for
			// it.
			if (sourceBalance == null) {
				continue;
			}
			Balance balance = new Balance();
			balance.setBalanceTableName(sourceBalance.getBalanceTableName());
			balance.setOrgId(sourceBalance.getOrgId());
			balance.setAccountId(sourceBalance.getAccountId());
			balance.setCurrencyId(sourceBalance.getCurrencyId());
			// The amounts are zeroed and month start is left unset. The dimension, the period
			// fields, the stroke and the reset flag are copied from the table row, so the new
			// entry lines up with the existing one.
			balance.setMonthBalance(BigDecimal.ZERO);
			balance.setPayAmount(BigDecimal.ZERO);
			balance.setRevenueAmount(BigDecimal.ZERO);
			balance.setStartDate(sourceBalance.getStartDate());
			balance.setEndDate(sourceBalance.getEndDate());
			balance.setYear(sourceBalance.getYear());
			balance.setMonth(sourceBalance.getMonth());
			balance.setStroke(sourceBalance.getStroke());
			balance.setReset(sourceBalance.getReset());
			balance.setYearRecAmount(BigDecimal.ZERO);
			balance.setYearPayAmount(BigDecimal.ZERO);
			// The new balance is stored in the daily data that was passed in, which changes the
			// dailyBalances map the caller later hands to the recalculation bean.
			dailyBalanceData.setBalance(balance);
		}
	}

}
