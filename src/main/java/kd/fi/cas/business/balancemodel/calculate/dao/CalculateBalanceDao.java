/*
 * Loads pending init-log and bill-log rows, stored balance rows, and journal or statement
 * movements, and turns them into Balance rows. Rows of one org_account_currency key are grouped in
 * a BalanceData. Period ids or business dates are resolved to period objects through PeriodHelper
 * in batched lookups, and rows without a matching period are skipped. The marking methods set
 * fisdo to '1' through batched UPDATEs and return early on empty id sets. The singleton instance
 * holds only the logger and constants.
 */
package kd.fi.cas.business.balancemodel.calculate.dao;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceInitOrAnti;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.enums.BalanceModelMeta;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.log.type.BalanceModelLogConstant;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 余额模型数据访问：the new balance tables, the bill balance log (t_cas_balancelog) and the init
 * balance log (t_cas_balancelog_init) through DB; the journals and statements through the query
 * service.
 * <p>A log row is pending while fisdo is '0' and done once it is '1'. In a bill-log row fisdebit '1'
 * means a receipt. A statement's debit is a payment and its credit a receipt, as in the old balance
 * table.
 */
public class CalculateBalanceDao implements ICalculateBalanceDao {

    private static final Log log = LogFactory.getLog(CalculateBalanceDao.class);

    /** 单据余额日志表 */
    public static final String LOG_TABLE = "t_cas_balancelog";

    /** 初始化余额日志表 */
    public static final String INIT_LOG_TABLE = "t_cas_balancelog_init";

    /**
     * Every column listed here is read back by name in getDataSource's row loop, so a new column
     * needs a matching setter there.
     */
    private static final String BALANCE_FIELDS = "fid, forgid, faccountid, fcurrencyid, fmonthstart, fmonthbalance, fstartdate, fenddate, fyear, fmonth, "
            + "fpayamount, frevenueamount, fisreset, fyearstart, fyearbalance, fyearpayamount, fyearrecamount, fstroke";

    private CalculateBalanceDao() {
    }

    /**
     * The nested holder is initialised by the JVM on the first getInstance call, exactly once, so
     * every caller gets the same instance.
     */
    static class Singleton {
        private static final CalculateBalanceDao INSTANCE = new CalculateBalanceDao();
    }

    public static CalculateBalanceDao getInstance() {
        return Singleton.INSTANCE;
    }

    /**
     * Reads every pending init-log row, oldest creation date first with fid breaking ties. Each
     * row then gets its period. periodIds is filled in step with entries, so index i links a row
     * to its period id.
     */
    @Override
    public BalanceInitOrAnti balance4InitORAnti() {
        BalanceInitOrAnti result = new BalanceInitOrAnti();
        List<BalanceInitOrAnti.BalanceInitOrAntiInit> entries = new ArrayList<>(16);
        List<Long> periodIds = new ArrayList<>(16);
        String sql = "SELECT fid, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdo, fbalancetype, fperiod, fformtype, fcreatdate, "
                + "fyeardebit, fyearcredit FROM " + INIT_LOG_TABLE + " WHERE fisdo = ? ORDER BY fcreatdate, fid";
        // Periods are resolved after the result set is closed, in one lookup over the distinct
        // ids, rather than one query per row.
        try (DataSet ds = DB.queryDataSet("balance4InitORAnti", BalanceModelLogConstant.dbRoute, sql, new Object[]{"0"})) {
            for (Row row : ds) {
                BalanceInitOrAnti.BalanceInitOrAntiInit entry = new BalanceInitOrAnti.BalanceInitOrAntiInit();
                entry.setId(row.getLong("fid"));
                // ref returns null for a zero id, so a row with only a cash account leaves the
                // bank account null, and the reverse.
                entry.setOrg(ref("bos_org", row.getLong("forgid")));
                entry.setBankAcct(ref("bd_accountbanks", row.getLong("fbankacctid")));
                entry.setCashAcct(ref("cas_accountcash", row.getLong("fcashacctid")));
                entry.setCurrency(ref("bd_currency", row.getLong("fcurrencyid")));
                entry.setAmount(BalanceUtil.dealBigDecimal(row.getBigDecimal("famount")));
                entry.setDo("1".equals(row.getString("fisdo")));
                entry.setBalanceType(row.getString("fbalancetype"));
                entry.setFormType(row.getString("fformtype"));
                entry.setCreateDate(toDate(row.getDate("fcreatdate")));
                entry.setYearDebit(BalanceUtil.dealBigDecimal(row.getBigDecimal("fyeardebit")));
                entry.setYearCredit(BalanceUtil.dealBigDecimal(row.getBigDecimal("fyearcredit")));
                entries.add(entry);
                periodIds.add(row.getLong("fperiod"));
            }
        }
        Map<Long, DynamicObject> periods = getPeriods(new HashSet<>(periodIds));
        for (int i = 0; i < entries.size(); i++) {
            DynamicObject period = periods.get(periodIds.get(i));
            // A row whose period id matches no period is left out of the result and is only
            // logged.
            if (period == null) {
                log.warn("init balance log {} has no period", entries.get(i).getId());
                continue;
            }
            entries.get(i).setPeriod(period);
            result.addBalanceInitOrAnti(entries.get(i));
        }
        // The returned order is whatever orderBalanceInitOrAntiDESC gives, not the query's
        // ascending creation order.
        result.orderBalanceInitOrAntiDESC();
        return result;
    }

    @Override
    public Map<String, BalanceData> getDataSource(Set<Long> orgIds, String tableName, String entityName) {
        // The whole table for these orgs, with no account, currency or date filter.
        return getDataSource(orgIds, null, null, tableName, entityName, null, null);
    }

    /**
     * Rows before minStartDate are kept too: they are the periods later ones carry on from.
     */
    @Override
    public Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds, String tableName,
                                                  String entityName, Date minStartDate, Date maxEndDate) {
        Map<String, BalanceData> result = new HashMap<>(64);
        // With no orgs the IN list would be empty, which is invalid SQL, so an empty map is
        // returned instead.
        if (orgIds == null || orgIds.isEmpty() || tableName == null) {
            return result;
        }
        // Parameters are appended in the order of their placeholders: orgs, then accounts,
        // currencies and the end date.
        List<Object> params = new ArrayList<>(orgIds);
        StringBuilder sql = new StringBuilder("SELECT ").append(BALANCE_FIELDS).append(" FROM ").append(tableName)
                .append(" WHERE forgid IN (").append(marks(orgIds.size())).append(')');
        if (accountIds != null && !accountIds.isEmpty()) {
            sql.append(" AND faccountid IN (").append(marks(accountIds.size())).append(')');
            params.addAll(accountIds);
        }
        if (currencyIds != null && !currencyIds.isEmpty()) {
            sql.append(" AND fcurrencyid IN (").append(marks(currencyIds.size())).append(')');
            params.addAll(currencyIds);
        }
        // Only an upper bound is applied: periods starting after maxEndDate are excluded, and
        // earlier periods are all loaded.
        if (maxEndDate != null) {
            sql.append(" AND fstartdate <= ?");
            params.add(maxEndDate);
        }
        // Rows of the statement table are flagged state, which swaps debit and credit between
        // receipts and payments in the calculators.
        boolean state = BalanceModelMeta.STATE.getTableName().equalsIgnoreCase(tableName);
        try (DataSet ds = DB.queryDataSet("getBalanceDataSource", PersistBalanceData.ROUTE, sql.toString(), params.toArray())) {
            for (Row row : ds) {
                Balance balance = new Balance();
                balance.setId(row.getLong("fid"));
                balance.setBalanceTableName(tableName);
                balance.setOrgId(row.getLong("forgid"));
                balance.setAccountId(row.getLong("faccountid"));
                balance.setCurrencyId(row.getLong("fcurrencyid"));
                // Unlike the other amounts, month start and month balance are not passed through
                // dealBigDecimal here and can stay null.
                balance.setMonthStart(row.getBigDecimal("fmonthstart"));
                balance.setMonthBalance(row.getBigDecimal("fmonthbalance"));
                balance.setStartDate(toDate(row.getDate("fstartdate")));
                balance.setEndDate(toDate(row.getDate("fenddate")));
                balance.setYear(toInt(row.getLong("fyear")));
                balance.setMonth(toInt(row.getLong("fmonth")));
                balance.setPayAmount(BalanceUtil.dealBigDecimal(row.getBigDecimal("fpayamount")));
                balance.setRevenueAmount(BalanceUtil.dealBigDecimal(row.getBigDecimal("frevenueamount")));
                // Only '1' gives true; any other value, including null, means no reset.
                balance.setReset("1".equals(row.getString("fisreset")));
                balance.setYearStart(BalanceUtil.dealBigDecimal(row.getBigDecimal("fyearstart")));
                balance.setYearBalance(BalanceUtil.dealBigDecimal(row.getBigDecimal("fyearbalance")));
                balance.setYearPayAmount(BalanceUtil.dealBigDecimal(row.getBigDecimal("fyearpayamount")));
                balance.setYearRecAmount(BalanceUtil.dealBigDecimal(row.getBigDecimal("fyearrecamount")));
                balance.setStroke(toInt(row.getLong("fstroke")));
                balance.setState(state);
                // This is the same org_account_currency key that put and balanceData4Log build, so
                // stored rows and rows to deal with match by dimension.
                String key = StringUtils.joinKeyString("_", balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId());
                result.computeIfAbsent(key, k -> new BalanceData()).setBalance(balance);
            }
        }
        return result;
    }

    @Override
    public Set<Long> getUndoBalanceLogIds() {
        Set<Long> ids = new HashSet<>(64);
        try (DataSet ds = DB.queryDataSet("getUndoBalanceLogIds", BalanceModelLogConstant.dbRoute,
                "SELECT fid FROM " + LOG_TABLE + " WHERE fisdo = ?", new Object[]{"0"})) {
            for (Row row : ds) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    /**
     * The window starts at the begin date of the org's period that holds the start date; the
     * movements are summed by the period the journal is booked in. A period is marked reset when it
     * is the statement's reconciliation start period, or when the key type_org_account_currency_period
     * is among the reset journals.
     */
    @Override
    public Map<String, BalanceData> balanceData4Daily(RequestBalanceParameter requestBalanceParameter, String type, String tableName) {
        Map<String, BalanceData> result = new HashMap<>(64);
        String entity;
        String accountField;
        // Journals are filtered on book date and statements on business date.
        String dateField = "bookdate";
        if (BalanceType.CASH.getValue().equals(type)) {
            entity = "cas_cashjournal";
            accountField = "accountcash";
        } else if (BalanceType.JOURNAL.getValue().equals(type)) {
            entity = "cas_bankjournal";
            accountField = "accountbank";
        } else if (BalanceType.STATE.getValue().equals(type)) {
            entity = "cas_bankstatement";
            accountField = "accountbank";
            dateField = "bizdate";
        } else {
            // An unknown type yields an empty map.
            return result;
        }
        Set<Long> orgIds = requestBalanceParameter.getOrgIds();
        // This is the period of each org that contains the requested start date.
        Map<Long, DynamicObject> startPeriods = PeriodHelper.getPeriodByOrgsDate(new ArrayList<>(orgIds), requestBalanceParameter.getStartDate());
        Date from = DateUtils.truncateDate(requestBalanceParameter.getStartDate());
        // from becomes the earliest begin date among the orgs' start periods, so whole periods are
        // queried. Example: a start of 15 March and a period beginning 1 March query from 1 March.
        for (DynamicObject startPeriod : startPeriods.values()) {
            if (startPeriod != null && startPeriod.getDate("begindate").before(from)) {
                from = startPeriod.getDate("begindate");
            }
        }
        QFilter filter = new QFilter("org", "in", orgIds);
        if (requestBalanceParameter.getAccountIds() != null && !requestBalanceParameter.getAccountIds().isEmpty()) {
            filter.and(new QFilter(accountField, "in", requestBalanceParameter.getAccountIds()));
        }
        if (requestBalanceParameter.getCurrencyIds() != null && !requestBalanceParameter.getCurrencyIds().isEmpty()) {
            filter.and(new QFilter("currency", "in", requestBalanceParameter.getCurrencyIds()));
        }
        filter.and(new QFilter(dateField, ">=", from));
        // Lines with no period id are left out, because the sums are grouped by period.
        filter.and(new QFilter("period", ">", 0L));
        // The value per org, account, currency and period is {debit sum, credit sum, line count}.
        Map<List<Long>, BigDecimal[]> sums = new HashMap<>(64);
        try (DataSet ds = QueryServiceHelper.queryDataSet("balanceData4Daily", entity,
                "org, " + accountField + " account, currency, debitamount, creditamount, period", filter.toArray(), null)) {
            for (Row row : ds) {
                // A List key compares by its elements, so equal id tuples share one sum.
                List<Long> key = Arrays.asList(row.getLong("org"), row.getLong("account"), row.getLong("currency"), row.getLong("period"));
                BigDecimal[] sum = sums.computeIfAbsent(key, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(BalanceUtil.dealBigDecimal(row.getBigDecimal("debitamount")));
                sum[1] = sum[1].add(BalanceUtil.dealBigDecimal(row.getBigDecimal("creditamount")));
                // The third slot counts journal lines; it becomes the stroke count.
                sum[2] = sum[2].add(BigDecimal.ONE);
            }
        }
        Set<Long> periodIds = new HashSet<>(16);
        sums.keySet().forEach(key -> periodIds.add(key.get(3)));
        Map<Long, DynamicObject> periods = getPeriods(periodIds);
        boolean state = BalanceType.STATE.getValue().equals(type);
        for (Map.Entry<List<Long>, BigDecimal[]> sum : sums.entrySet()) {
            Long orgId = sum.getKey().get(0);
            Long periodId = sum.getKey().get(3);
            DynamicObject period = periods.get(periodId);
            DynamicObject startPeriod = startPeriods.get(orgId);
            // from is the earliest begin date over all orgs, so an org with a later start period
            // can bring earlier periods; those periods are skipped here, as are unknown periods.
            if (period == null || (startPeriod != null && period.getDate("begindate").before(startPeriod.getDate("begindate")))) {
                continue;
            }
            Balance balance = newBalance(tableName, orgId, sum.getKey().get(1), sum.getKey().get(2), period);
            BigDecimal debit = sum.getValue()[0];
            BigDecimal credit = sum.getValue()[1];
            // The month balance holds only the net movement, for example receipts 300 and payments
            // 120 give 180; doSaveBalance later adds the opening.
            balance.setRevenueAmount(state ? credit : debit);
            balance.setPayAmount(state ? debit : credit);
            balance.setMonthBalance(balance.getRevenueAmount().subtract(balance.getPayAmount()));
            balance.setStroke(sum.getValue()[2].intValue());
            balance.setReset(isReset(requestBalanceParameter, type, balance, periodId));
            balance.setState(state);
            put(result, balance);
        }
        return result;
    }

    /**
     * Each pending row of the type adds its amount to the receipts (fisdebit '1') or the payments of
     * the period that holds its business date, and fcount to the strokes.
     */
    @Override
    public Map<String, BalanceData> balanceData4Log(String type, String tableName, Set<Long> orgIds) {
        Map<String, BalanceData> result = new HashMap<>(64);
        List<Object[]> logs = new ArrayList<>(64);
        String sql = "SELECT fid, forgid, fbankacctid, fcashacctid, fcurrencyid, famount, fisdebit, fbizdate, fcount FROM " + LOG_TABLE
                + " WHERE fisdo = ? AND fbalancetype = ?";
        boolean cash = BalanceType.CASH.getValue().equals(type);
        try (DataSet ds = DB.queryDataSet("balanceData4Log", BalanceModelLogConstant.dbRoute, sql, new Object[]{"0", type})) {
            for (Row row : ds) {
                Long orgId = row.getLong("forgid");
                // orgIds is an output parameter filled with each row's org; the caller must pass a
                // mutable, non-null set.
                orgIds.add(orgId);
                // Each row is kept as an array of id, org, account (cash or bank by type),
                // currency, amount, receipt flag, business day and count.
                logs.add(new Object[]{row.getLong("fid"), orgId, row.getLong(cash ? "fcashacctid" : "fbankacctid"), row.getLong("fcurrencyid"),
                        BalanceUtil.dealBigDecimal(row.getBigDecimal("famount")), "1".equals(row.getString("fisdebit")),
                        DateUtils.truncateDate(row.getDate("fbizdate")), row.getLong("fcount")});
            }
        }
        // Orgs are grouped by day, so there is one period lookup per distinct day rather than one
        // per row.
        Map<Date, Set<Long>> dayOrgs = new HashMap<>(16);
        for (Object[] row : logs) {
            dayOrgs.computeIfAbsent((Date) row[6], k -> new HashSet<>(8)).add((Long) row[1]);
        }
        Map<String, DynamicObject> orgDayPeriods = new HashMap<>(16);
        for (Map.Entry<Date, Set<Long>> dayOrg : dayOrgs.entrySet()) {
            PeriodHelper.getPeriodByOrgsDate(new ArrayList<>(dayOrg.getValue()), dayOrg.getKey())
                    .forEach((orgId, period) -> orgDayPeriods.put(orgId + "_" + dayOrg.getKey().getTime(), period));
        }
        for (Object[] row : logs) {
            DynamicObject period = orgDayPeriods.get(row[1] + "_" + ((Date) row[6]).getTime());
            // A row without a period never enters any logIds, so doneLogs leaves it pending.
            if (period == null) {
                log.warn("balance log {} has no period", row[0]);
                continue;
            }
            String key = StringUtils.joinKeyString("_", row[1], row[2], row[3]);
            BalanceData balanceData = result.computeIfAbsent(key, k -> new BalanceData());
            // There is one Balance per dimension and period begin date; the first row of a period
            // creates it with zero amounts and an empty id set.
            Balance balance = balanceData.getBalance(period.getDate("begindate"));
            if (balance == null) {
                balance = newBalance(tableName, (Long) row[1], (Long) row[2], (Long) row[3], period);
                balance.setMonthBalance(BigDecimal.ZERO);
                balance.setPayAmount(BigDecimal.ZERO);
                balance.setRevenueAmount(BigDecimal.ZERO);
                balance.setStroke(0);
                balance.setLogIds(new HashSet<>(8));
                balance.setState(BalanceType.STATE.getValue().equals(type));
                balanceData.setBalance(balance);
            }
            BigDecimal amount = (BigDecimal) row[4];
            // Example: a receipt of 100 and a payment of 40 in one period give revenue 100,
            // payments 40 and month balance 60.
            if ((Boolean) row[5]) {
                balance.setRevenueAmount(balance.getRevenueAmount().add(amount));
                balance.setMonthBalance(balance.getMonthBalance().add(amount));
            } else {
                balance.setPayAmount(balance.getPayAmount().add(amount));
                balance.setMonthBalance(balance.getMonthBalance().subtract(amount));
            }
            // A null fcount adds nothing to the strokes.
            balance.setStroke(balance.getStroke() + (row[7] == null ? 0 : ((Long) row[7]).intValue()));
            balance.getLogIds().add((Long) row[0]);
        }
        return result;
    }

    /**
     * Marks the init-log rows done.
     */
    public void doneInitLogs(Set<Long> ids) {
        done(INIT_LOG_TABLE, ids);
    }

    /**
     * Marks the bill-log rows done.
     */
    public void doneLogs(Set<Long> ids) {
        done(LOG_TABLE, ids);
    }

    /**
     * Marks done those of the bill-log rows that a recalculation rebuilt: of its orgs and balance
     * type, dated from its first period on.
     */
    public void doneUndoLogs(Set<Long> ids, Set<Long> orgIds, String type, Date startDate) {
        // An empty org set would produce an IN () clause, so the method returns without a query.
        if (ids.isEmpty() || orgIds.isEmpty()) {
            return;
        }
        // There is one batched statement per id, each repeating the type, start date and every org
        // as parameters. An id outside those orgs, outside that type or dated earlier stays
        // pending.
        String sql = "UPDATE " + LOG_TABLE + " SET fisdo = '1' WHERE fid = ? AND fbalancetype = ? AND fbizdate >= ? AND forgid IN ("
                + marks(orgIds.size()) + ")";
        List<Object[]> params = new ArrayList<>(ids.size());
        for (Long id : ids) {
            // Values are added in placeholder order: fid, fbalancetype, fbizdate, then the orgs of
            // the IN list.
            List<Object> values = new ArrayList<>(orgIds.size() + 3);
            values.add(id);
            values.add(type);
            values.add(startDate);
            values.addAll(orgIds);
            params.add(values.toArray());
        }
        DB.executeBatch(BalanceModelLogConstant.dbRoute, sql, params);
    }

    private void done(String table, Set<Long> ids) {
        // An empty set skips the batch entirely.
        if (ids.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(ids.size());
        ids.forEach(id -> params.add(new Object[]{id}));
        DB.executeBatch(BalanceModelLogConstant.dbRoute, "UPDATE " + table + " SET fisdo = '1' WHERE fid = ?", params);
    }

    private static boolean isReset(RequestBalanceParameter requestBalanceParameter, String type, Balance balance, Long periodId) {
        if (BalanceType.STATE.getValue().equals(type)) {
            Map<Long, DynamicObject> startInitState = requestBalanceParameter.getStartInitState();
            // A null map, or an org with no reconciliation start period, means no reset.
            DynamicObject startPeriod = startInitState == null ? null : startInitState.get(balance.getOrgId());
            return startPeriod != null && startPeriod.getLong("id") == periodId;
        }
        Map<String, Boolean> resetJournals = requestBalanceParameter.getResetJournals();
        String key = StringUtils.joinKeyString("_", type, balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId(), periodId);
        // A missing key or a null map means no reset.
        return resetJournals != null && Boolean.TRUE.equals(resetJournals.get(key));
    }

    /**
     * Copies the period's begin and end dates, year and period number; callers fill in the
     * amounts, strokes and flags.
     */
    private static Balance newBalance(String tableName, Long orgId, Long accountId, Long currencyId, DynamicObject period) {
        Balance balance = new Balance();
        balance.setBalanceTableName(tableName);
        balance.setOrgId(orgId);
        balance.setAccountId(accountId);
        balance.setCurrencyId(currencyId);
        balance.setStartDate(toDate(period.getDate("begindate")));
        balance.setEndDate(toDate(period.getDate("enddate")));
        balance.setYear(period.getInt("periodyear"));
        balance.setMonth(period.getInt("periodnumber"));
        return balance;
    }

    private static void put(Map<String, BalanceData> result, Balance balance) {
        String key = StringUtils.joinKeyString("_", balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId());
        result.computeIfAbsent(key, k -> new BalanceData()).setBalance(balance);
    }

    private static Map<Long, DynamicObject> getPeriods(Set<Long> periodIds) {
        Map<Long, DynamicObject> periods = new HashMap<>(periodIds.size());
        // An empty set skips the lookup; ids with no period are simply absent from the map.
        if (!periodIds.isEmpty()) {
            for (DynamicObject period : PeriodHelper.getPeriodByIds(periodIds)) {
                periods.put(period.getLong("id"), period);
            }
        }
        return periods;
    }

    /**
     * A reference holding only its id; none for a missing or zero id.
     */
    private static DynamicObject ref(String entity, Long id) {
        if (id == null || id == 0L) {
            return null;
        }
        DynamicObject ref = BusinessDataServiceHelper.newDynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /**
     * Builds the placeholders for an IN list, for example 3 gives "?, ?, ?".
     */
    private static String marks(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    /**
     * Copies the value into a new java.util.Date with the same milliseconds; null stays null.
     */
    private static Date toDate(Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    /**
     * null becomes 0, and other values are narrowed with intValue.
     */
    private static int toInt(Long value) {
        return value == null ? 0 : value.intValue();
    }
}
