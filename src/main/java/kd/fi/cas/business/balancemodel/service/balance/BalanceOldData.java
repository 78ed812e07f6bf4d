/*
 * Reads old-table balance rows into maps keyed by org_account_currency, lets the base class fill
 * the queried periods, and then tops up the periods that have no stored row. getDealBalances first
 * indexes the stored rows by start time in storedBalances. getOccur2BalanceParams uses that index
 * and the inherited periodDates to find the earliest gap and builds one query window per period
 * from there. addDatas then adds each window's movements to the matching balances, so
 * storedBalances has to be rebuilt before the other two steps run.
 */
package kd.fi.cas.business.balancemodel.service.balance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.DateRangeBalance;
import kd.fi.cas.business.balancemodel.calculate.dto.RequestBalanceParameter;
import kd.fi.cas.business.balancemodel.calculate.dto.ResponseBalance;
import kd.fi.cas.business.balancemodel.log.bean.OccurDataInfo;
import kd.fi.cas.business.balancemodel.log.enums.BalanceType;
import kd.fi.cas.business.balancemodel.service.BalanceOccurDataService;
import kd.fi.cas.helper.PeriodHelper;
import kd.fi.cas.util.DateUtils;
import kd.fi.cas.util.StringUtils;

/**
 * 旧余额模型取余额：balances from the old balance table (cas_journalbalance), one row per closed
 * period. A period after a dimension's last stored row is carried on from that row and topped up
 * with the movements booked since.
 */
public class BalanceOldData extends BalanceDataAbstract {

    /**
     * The stored rows of each dimension by start date, as read before the periods are filled in.
     */
    private Map<String, TreeMap<Long, Balance>> storedBalances = new HashMap<>(16);

    public BalanceOldData() {
    }

    /**
     * Old rows of the type that begin no later than maxEndDate; a statement's debit is its payment,
     * a journal's credit is.
     */
    @Override
    protected Map<String, BalanceData> getDataSource(Set<Long> orgIds, Set<Long> accountIds, Set<Long> currencyIds, String type, Date minStartDate,
                                                     Date maxEndDate, RequestBalanceParameter balParams) {
        boolean state = BalanceType.STATE.getValue().equals(type);
        // Cash rows keep the account in accountcash; bank journal and statement rows keep it in
        // accountbank.
        String accountField = BalanceType.CASH.getValue().equals(type) ? "accountcash" : "accountbank";
        QFilter filters = new QFilter("org", "in", orgIds);
        filters.and(new QFilter("type", "=", type));
        // A null or empty account or currency set adds no filter, so every account or currency of
        // the orgs comes back; the org filter always applies.
        if (accountIds != null && accountIds.size() > 0) {
            filters.and(new QFilter(accountField, "in", accountIds));
        }
        if (currencyIds != null && currencyIds.size() > 0) {
            filters.and(new QFilter("currency", "in", currencyIds));
        }
        String fields = "id, org, " + accountField + " as account, currency, period, monthstart, monthbalance, yearstart, yearbalance, "
                + (state ? "monthdebit as payamount, monthcredit as revenueamount, yeardebit as yearpayamount, yearcredit as yearrecamount"
                : "monthcredit as payamount, monthdebit as revenueamount, yearcredit as yearpayamount, yeardebit as yearrecamount");
        DynamicObjectCollection rows = QueryServiceHelper.query("cas_journalbalance", fields, filters.toArray());
        // Period records are loaded once for all period ids in the rows, not once per row.
        Set<Long> periodIds = new HashSet<>(16);
        rows.forEach(row -> periodIds.add(row.getLong("period")));
        Map<Long, DynamicObject> periods = new HashMap<>(16);
        if (!periodIds.isEmpty()) {
            for (DynamicObject period : PeriodHelper.getPeriodByIds(periodIds)) {
                periods.put(period.getLong("id"), period);
            }
        }
        Map<String, BalanceData> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            DynamicObject period = periods.get(row.getLong("period"));
            // Drops rows whose period record is missing and rows whose period begins after
            // maxEndDate. There is no lower bound, so earlier rows stay available as the base that
            // later periods carry on from.
            if (period == null || (maxEndDate != null && period.getDate("begindate").after(maxEndDate))) {
                continue;
            }
            Balance balance = toBalance(row, "t_cas_journalbalance");
            balance.setStartDate(period.getDate("begindate"));
            balance.setEndDate(period.getDate("enddate"));
            balance.setYear(period.getInt("periodyear"));
            balance.setMonth(period.getInt("periodnumber"));
            // The old table is not read for stroke or reset, so every row here gets 0 and false,
            // while dealDateSource takes both from the query.
            balance.setStroke(0);
            balance.setReset(false);
            put(result, balance);
        }
        return result;
    }

    /**
     * Query rows (aliased id, org, account, currency, monthstart, monthbalance, startdate, enddate,
     * year, month, payamount, revenueamount, stroke, isreset, yearstart, yearbalance, yearpayamount,
     * yearrecamount) as balance rows by dimension.
     */
    protected Map<String, BalanceData> dealDateSource(DynamicObjectCollection rows, String tableName) {
        Map<String, BalanceData> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            Balance balance = toBalance(row, tableName);
            balance.setStartDate(row.getDate("startdate"));
            balance.setEndDate(row.getDate("enddate"));
            balance.setYear(row.getInt("year"));
            balance.setMonth(row.getInt("month"));
            balance.setStroke(row.getInt("stroke"));
            // Only the text "1" counts as reset; null or any other value gives false.
            balance.setReset("1".equals(row.getString("isreset")));
            put(result, balance);
        }
        return result;
    }

    /**
     * A balance row of the query row's ids and amounts; the caller sets its period.
     */
    private static Balance toBalance(DynamicObject row, String tableName) {
        Balance balance = new Balance();
        balance.setId(row.getLong("id"));
        balance.setBalanceTableName(tableName);
        balance.setOrgId(row.getLong("org"));
        balance.setAccountId(row.getLong("account"));
        balance.setCurrencyId(row.getLong("currency"));
        balance.setMonthStart(amount(row, "monthstart"));
        balance.setMonthBalance(amount(row, "monthbalance"));
        balance.setPayAmount(amount(row, "payamount"));
        balance.setRevenueAmount(amount(row, "revenueamount"));
        balance.setYearStart(amount(row, "yearstart"));
        balance.setYearBalance(amount(row, "yearbalance"));
        balance.setYearPayAmount(amount(row, "yearpayamount"));
        balance.setYearRecAmount(amount(row, "yearrecamount"));
        return balance;
    }

    /**
     * Rows with the same org, account and currency share one BalanceData, stored under the
     * getFindKey key, e.g. "1_2_3".
     */
    private void put(Map<String, BalanceData> result, Balance balance) {
        result.computeIfAbsent(getFindKey(balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId()), k -> new BalanceData())
                .setBalance(balance);
    }

    protected String getFindKey(Long orgId, Long accountId, Long currencyId) {
        return StringUtils.joinKeyString("_", orgId, accountId, currencyId);
    }

    /**
     * Fills the periods as the base does, then tops the balances up with the movements of the
     * windows getOccur2BalanceParams gives, through addDatas.
     */
    @Override
    protected Map<String, ResponseBalance> getDealBalances(Map<String, BalanceData> dataSourceBalances, RequestBalanceParameter balParam) throws Exception {
        // Rebuilt on every call from the stored rows, before the base fills the periods;
        // getOccur2BalanceParams and addDatas read it to tell stored periods from carried ones. If
        // two stored rows share a start time, only the later one is kept.
        storedBalances = new HashMap<>(dataSourceBalances.size());
        for (Map.Entry<String, BalanceData> stored : dataSourceBalances.entrySet()) {
            TreeMap<Long, Balance> rows = new TreeMap<>();
            stored.getValue().getBalances().forEach(balance -> rows.put(balance.getStartDate().getTime(), balance));
            storedBalances.put(stored.getKey(), rows);
        }
        Map<String, ResponseBalance> res = super.getDealBalances(dataSourceBalances, balParam);
        // No windows are built when the base returned nothing, because there is no balance to top
        // up.
        List<RequestBalanceParameter> occurParams = res.isEmpty() ? new ArrayList<>(0) : getOccur2BalanceParams(balParam);
        if (!occurParams.isEmpty()) {
            for (OccurDataInfo occur : BalanceOccurDataService.getInstance().buildOccurDatas(occurParams)) {
                // A movement whose dimension has no response balance is dropped; the lookup relies
                // on the response map using the same org_account_currency key.
                ResponseBalance responseBalance = res.get(getFindKey(occur.getOrgid(), occur.getAcctid(), occur.getCurrencyid()));
                if (responseBalance == null) {
                    continue;
                }
                for (Balance balance : responseBalance.getBalances()) {
                    // Each movement is offered to every period of its dimension, and addDatas
                    // decides which of them it changes.
                    addDatas(balance, occur);
                }
            }
        }
        doLogBalance(res.values());
        return res;
    }

    /**
     * One window per period, from the first period some dimension has no stored row for (just after
     * its last stored row) to the end of the queried periods.
     */
    protected List<RequestBalanceParameter> getOccur2BalanceParams(RequestBalanceParameter balParam) {
        List<RequestBalanceParameter> params = new ArrayList<>(16);
        Date from = null;
        Date to = null;
        for (TreeMap<Long, Balance> rows : storedBalances.values()) {
            // A dimension with no stored row, or whose org has no queried periods, adds no gap.
            List<DateRangeBalance> ranges = rows.isEmpty() ? null : periodDates.get(rows.firstEntry().getValue().getOrgId());
            if (ranges == null) {
                continue;
            }
            for (DateRangeBalance range : ranges) {
                // to tracks the latest queried end date across all dimensions, including periods
                // that already have a stored row.
                if (to == null || range.getEndDate().after(to)) {
                    to = range.getEndDate();
                }
                if (rows.containsKey(range.getStartDate().getTime())) {
                    continue;
                }
                Map.Entry<Long, Balance> last = rows.lowerEntry(range.getStartDate().getTime());
                // Example: with stored rows for Jan and Feb and a query from Jan to Apr, both Mar
                // and Apr find Feb as the last stored row. need is then the start of the day after
                // Feb ends, Mar 1, and from becomes the earliest such day over all dimensions. A
                // gap before the first stored row starts at that period's own start.
                Date need = last == null ? range.getStartDate() : DateUtils.truncateDate(DateUtils.getNextDay(last.getValue().getEndDate(), 1));
                if (from == null || need.before(from)) {
                    from = need;
                }
            }
        }
        // Every queried period has a stored row, so no movements are needed.
        if (from == null) {
            return params;
        }
        Set<Long> starts = new HashSet<>(16);
        for (List<DateRangeBalance> ranges : buildDateRangBalanceByOrgDate(balParam.getOrgIds(), from, to).values()) {
            if (ranges == null) {
                continue;
            }
            for (DateRangeBalance range : ranges) {
                // Orgs that share a calendar produce the same start dates, so only the first range
                // per start date makes a window; each window still covers all requested orgs,
                // accounts and currencies.
                if (!starts.add(range.getStartDate().getTime())) {
                    continue;
                }
                RequestBalanceParameter param = new RequestBalanceParameter();
                param.setType(balParam.getType());
                param.setOrgIds(balParam.getOrgIds());
                param.setAccountIds(balParam.getAccountIds());
                param.setCurrencyIds(balParam.getCurrencyIds());
                param.setStartDate(range.getStartDate());
                param.setEndDate(range.getEndDate());
                params.add(param);
            }
        }
        return params;
    }

    /**
     * Adds a movement of the period starting at occurData's start date to a balance carried on from
     * an earlier stored row, when the movement falls after that row and no later than the balance's
     * period: month balance, month movement, year balance, year movement.
     */
    protected void addDatas(Balance balance, OccurDataInfo occurData) {
        TreeMap<Long, Balance> rows = storedBalances.get(getFindKey(balance.getOrgId(), balance.getAccountId(), balance.getCurrencyId()));
        long start = balance.getStartDate().getTime();
        long occurStart = occurData.getStartDate().getTime();
        // Stored periods already hold their own movements, and a movement from a later period does
        // not affect this one.
        if (rows == null || rows.containsKey(start) || occurStart > start) {
            return;
        }
        Long last = rows.lowerKey(start);
        // Skips movements at or before the last stored row's start, because that row already
        // includes them. Example: dimension A has stored rows for Jan to Mar and dimension B only
        // for Jan, so the windows start in Feb. For A's Apr balance, the Feb and Mar movements are
        // skipped and only Apr's is added.
        if (last != null && occurStart <= last) {
            return;
        }
        // Worked example: an Apr balance carried from Feb starts with month start and month
        // balance of 1000. A Mar movement of debit 100 and credit 30 raises both to 1070. An Apr
        // movement of debit 50 and credit 20 adds 20 to pay and 50 to revenue and brings the month
        // balance to 1100. The year balance rises by 100 in total.
        addMonthBalance(balance, occurData);
        addMonthOccur(balance, occurData);
        addYearBalance(balance, occurData);
        addYearOccur(balance, occurData);
    }

    // 之前期间的发生额计入期初
    private void addMonthBalance(Balance balance, OccurDataInfo occurData) {
        // Only windows strictly before this period count here; the same-period window goes to
        // addMonthOccur, and addDatas has already dropped any later one.
        if (occurData.getStartDate().getTime() < balance.getStartDate().getTime()) {
            BigDecimal net = occurData.getDebitamount().subtract(occurData.getCreditamount());
            balance.setMonthStart(balance.getMonthStart().add(net));
            balance.setMonthBalance(balance.getMonthBalance().add(net));
        }
    }

    // 本期间的发生额
    private void addMonthOccur(Balance balance, OccurDataInfo occurData) {
        if (occurData.getStartDate().getTime() == balance.getStartDate().getTime()) {
            // Revenue takes the movement's debit and pay takes its credit, whatever the balance
            // type.
            balance.setPayAmount(balance.getPayAmount().add(occurData.getCreditamount()));
            balance.setRevenueAmount(balance.getRevenueAmount().add(occurData.getDebitamount()));
            balance.setMonthBalance(balance.getMonthBalance().add(occurData.getDebitamount()).subtract(occurData.getCreditamount()));
        }
    }

    // 年末余额，跨年的发生额计入年初
    private void addYearBalance(Balance balance, OccurDataInfo occurData) {
        BigDecimal net = occurData.getDebitamount().subtract(occurData.getCreditamount());
        balance.setYearBalance(balance.getYearBalance().add(net));
        // The year balance takes every added movement. Only a movement from an earlier calendar
        // year also shifts the year start, e.g. a Dec movement added to a Jan balance.
        if (DateUtils.getYear(occurData.getStartDate()) < DateUtils.getYear(balance.getStartDate())) {
            balance.setYearStart(balance.getYearStart().add(net));
        }
    }

    // 同一年内累计年收支发生额
    private void addYearOccur(Balance balance, OccurDataInfo occurData) {
        // Movements from an earlier year stay out of the year totals, because addYearBalance
        // already put them into the year start.
        if (DateUtils.getYear(occurData.getStartDate()) == DateUtils.getYear(balance.getStartDate())) {
            balance.setYearPayAmount(balance.getYearPayAmount().add(occurData.getCreditamount()));
            balance.setYearRecAmount(balance.getYearRecAmount().add(occurData.getDebitamount()));
        }
    }

    private static BigDecimal amount(DynamicObject row, String field) {
        BigDecimal value = row.getBigDecimal(field);
        // A null amount reads as zero, so the additions above never meet null.
        return value == null ? BigDecimal.ZERO : value;
    }
}
