package kd.fi.cas.business.balancemodel.calculate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.servicehelper.DBServiceHelper;
import kd.fi.cas.business.balancemodel.calculate.dao.CalculateBalanceDao;
import kd.fi.cas.business.balancemodel.calculate.dao.PersistBalanceData;
import kd.fi.cas.business.balancemodel.calculate.dto.Balance;
import kd.fi.cas.business.balancemodel.calculate.dto.BalanceData;
import kd.fi.cas.business.balancemodel.calculate.util.BalanceUtil;

/**
 * 余额计算基类。
 * <p>Both maps are keyed by dimension (org_account_currency). For each balance to deal with, in
 * ascending period order: a dimension not in the table is inserted (saveNonLatBalance); a period
 * the table has is updated (doUpdateBalance); a new period of a stored dimension is inserted
 * (saveNewBalance). The difference an update or insert returns is carried into the later periods of
 * the dimension. The init-log and bill-log rows applied are then marked done, all in one transaction.
 */
public abstract class AbstractCalculateBalance implements ICalculateBalance {

    /** 余额表中的数据 */
    protected final Map<String, BalanceData> dataSourceBalances;

    /** 待处理的数据 */
    protected final Map<String, BalanceData> dealBalanceData;

    protected String operationType;

    protected Set<Long> undoBalanceLogIds;

    protected PersistBalanceData persistBalanceData = new PersistBalanceData();

    protected AbstractCalculateBalance(Map<String, BalanceData> dataSourceBalances, Map<String, BalanceData> dealBalanceData) {
        this.dataSourceBalances = dataSourceBalances;
        this.dealBalanceData = dealBalanceData;
    }

    @Override
    public void setOperationType(String formType) {
        this.operationType = formType;
    }

    @Override
    public void setUndoBalanceLogIds(Set<Long> undoBalanceLogIds) {
        this.undoBalanceLogIds = undoBalanceLogIds;
    }

    @Override
    public void calculateData() throws Exception {
        // The balance writes and the done marks from doneLogs share this transaction, so a failure
        // in either undoes both.
        try (TXHandle tx = TX.required()) {
            try {
                for (Map.Entry<String, BalanceData> deal : dealBalanceData.entrySet()) {
                    BalanceData sourceBalanceData = dataSourceBalances.get(deal.getKey());
                    for (Balance balance : deal.getValue().getBalances()) {
                        // No stored rows for this dimension: every period of it goes to
                        // saveNonLatBalance, and there is nothing stored to carry into.
                        if (sourceBalanceData == null) {
                            saveNonLatBalance(balance, null, deal.getValue());
                            continue;
                        }
                        // Matched on the exact start date, so a period is found only when its
                        // start date equals a stored one.
                        Balance stored = sourceBalanceData.getBalance(balance.getStartDate());
                        if (stored == null) {
                            saveNewBalance(balance, sourceBalanceData, deal.getValue());
                            continue;
                        }
                        // The stored id and table make this update hit the existing row rather
                        // than create a new one.
                        balance.setId(stored.getId());
                        balance.setBalanceTableName(stored.getBalanceTableName());
                        BigDecimal difference = doUpdateBalance(sourceBalanceData, balance);
                        // Replaces the stored period in the map, so later balances of the same
                        // dimension see the updated figures.
                        sourceBalanceData.setBalance(balance);
                        carryForward(sourceBalanceData, balance, difference, true);
                    }
                }
                // Runs only after every dimension succeeded, inside the same try, so a failed
                // balance leaves all logs pending.
                doneLogs();
            } catch (Exception e) {
                // The rollback mark comes before the rethrow, so nothing written in this
                // transaction is kept.
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * The period is in the table: updates it and returns the difference to carry into the later
     * periods.
     */
    protected abstract BigDecimal doUpdateBalance(BalanceData sourceBalanceData, Balance balance) throws Exception;

    /**
     * The dimension is not in the table yet.
     */
    protected abstract void saveNonLatBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception;

    /**
     * A new period: saves it, adds it to the stored rows and carries its difference into the later
     * periods.
     */
    protected void saveNewBalance(Balance balance, BalanceData sourceBalanceData, BalanceData balanceData) throws Exception {
        BigDecimal difference = doSaveBalance(sourceBalanceData, balanceData, balance);
        // With no stored rows there are no later periods to shift.
        if (sourceBalanceData != null) {
            sourceBalanceData.setBalance(balance);
            carryForward(sourceBalanceData, balance, difference, false);
        }
    }

    /**
     * Saves a new period whose month balance holds its net movement: it opens at the closing of the
     * previous period (taken from the stored rows, or from the rows dealt with when there are none)
     * and the year figures go on from that period, or start afresh in a new year. Returns the net
     * movement.
     */
    protected BigDecimal doSaveBalance(BalanceData sourceBalanceData, BalanceData balanceData, Balance balance) throws Exception {
        BalanceData data = sourceBalanceData != null ? sourceBalanceData : balanceData;
        Balance preBalance = null;
        // Keeps the last earlier period met while iterating, which is the nearest one when
        // getBalances yields periods in ascending order. The balance itself is skipped because it
        // may already be in the collection.
        for (Balance before : data.getBalances()) {
            if (before != balance && before.getStartDate().getTime() < balance.getStartDate().getTime()) {
                preBalance = before;
            }
        }
        // The first period of a dimension opens at zero.
        BigDecimal monthStart = preBalance == null ? BigDecimal.ZERO : BalanceUtil.dealBigDecimal(preBalance.getMonthBalance());
        // On entry the month balance holds only the period's net movement. For example, the
        // previous period closes at 100 and the net is 30: month start 100, month balance 130, and
        // 30 is returned to be carried forward.
        BigDecimal net = BalanceUtil.dealBigDecimal(balance.getMonthBalance());
        BigDecimal payAmount = BalanceUtil.dealBigDecimal(balance.getPayAmount());
        BigDecimal revenueAmount = BalanceUtil.dealBigDecimal(balance.getRevenueAmount());
        balance.setMonthStart(monthStart);
        balance.setMonthBalance(monthStart.add(net));
        balance.setPayAmount(payAmount);
        balance.setRevenueAmount(revenueAmount);
        // Same year: the year start stays the year's opening and the year amounts accumulate (for
        // example, earlier year payments 40 plus payments 10 give 50). Otherwise the period opens
        // a new year at its own month start.
        if (preBalance != null && preBalance.getYear() == balance.getYear()) {
            balance.setYearStart(BalanceUtil.dealBigDecimal(preBalance.getYearStart()));
            balance.setYearPayAmount(BalanceUtil.dealBigDecimal(preBalance.getYearPayAmount()).add(payAmount));
            balance.setYearRecAmount(BalanceUtil.dealBigDecimal(preBalance.getYearRecAmount()).add(revenueAmount));
        } else {
            balance.setYearStart(monthStart);
            balance.setYearPayAmount(payAmount);
            balance.setYearRecAmount(revenueAmount);
        }
        // The year balance always equals the closing month balance.
        balance.setYearBalance(balance.getMonthBalance());
        addFieldValue(balance);
        persistBalanceData.saveBalance(balance);
        return net;
    }

    /**
     * Called for each later period of the same year after an update, before that period is saved.
     */
    public void dealFollow(Balance balance, Balance follow) {
    }

    /**
     * Fills what a write needs: a new id, zero for missing amounts, no reset, no strokes. An init
     * opening that brings its year debit and credit turns them into the year receipts and payments
     * (for a statement the debit is the payment) and derives the year start from them.
     */
    protected void addFieldValue(Balance balance) {
        // A new id comes from the balance table's own id sequence, one at a time.
        if (balance.getId() == null) {
            balance.setId(DBServiceHelper.genLongIds(balance.getBalanceTableName(), 1)[0]);
        }
        balance.setMonthStart(BalanceUtil.dealBigDecimal(balance.getMonthStart()));
        balance.setMonthBalance(BalanceUtil.dealBigDecimal(balance.getMonthBalance()));
        balance.setPayAmount(BalanceUtil.dealBigDecimal(balance.getPayAmount()));
        balance.setRevenueAmount(BalanceUtil.dealBigDecimal(balance.getRevenueAmount()));
        // Runs only when neither year amount is set, so figures already accumulated by
        // doSaveBalance or read from the table are kept.
        if (balance.getYearPayAmount() == null && balance.getYearRecAmount() == null
                && (balance.getYearDebit() != null || balance.getYearCredit() != null)) {
            BigDecimal yearDebit = BalanceUtil.dealBigDecimal(balance.getYearDebit());
            BigDecimal yearCredit = BalanceUtil.dealBigDecimal(balance.getYearCredit());
            // Journal example: month start 200, year debit 50, year credit 20. Year receipts are
            // 50 and year payments 20, so the year start is 200 - 50 + 20 = 170. For a statement
            // the two sides swap.
            BigDecimal yearRec = balance.isState() ? yearCredit : yearDebit;
            BigDecimal yearPay = balance.isState() ? yearDebit : yearCredit;
            // A year start that is already set takes precedence over the derived one.
            if (balance.getYearStart() == null) {
                balance.setYearStart(balance.getMonthStart().subtract(yearRec).add(yearPay));
            }
            balance.setYearRecAmount(yearRec.add(balance.getRevenueAmount()));
            balance.setYearPayAmount(yearPay.add(balance.getPayAmount()));
        }
        balance.setYearStart(BalanceUtil.dealBigDecimal(balance.getYearStart()));
        // The default matches doSaveBalance: the year balance is the closing month balance.
        if (balance.getYearBalance() == null) {
            balance.setYearBalance(balance.getMonthBalance());
        }
        balance.setYearPayAmount(BalanceUtil.dealBigDecimal(balance.getYearPayAmount()));
        balance.setYearRecAmount(BalanceUtil.dealBigDecimal(balance.getYearRecAmount()));
        // New rows default to zero strokes and to not being a reset period.
        if (balance.getStroke() == null) {
            balance.setStroke(0);
        }
        if (balance.getReset() == null) {
            balance.setReset(false);
        }
    }

    /**
     * Shifts every later period of the dimension by the difference: month start, month balance and
     * year balance, and the year start of periods in a later year.
     */
    private void carryForward(BalanceData sourceBalanceData, Balance balance, BigDecimal difference, boolean withFollow) {
        BigDecimal diff = BalanceUtil.dealBigDecimal(difference);
        for (Balance follow : sourceBalanceData.getBalances()) {
            // Only periods strictly after the changed one move; the changed period was already
            // written by its caller.
            if (follow.getStartDate().getTime() <= balance.getStartDate().getTime()) {
                continue;
            }
            follow.setMonthStart(BalanceUtil.dealBigDecimal(follow.getMonthStart()).add(diff));
            follow.setMonthBalance(BalanceUtil.dealBigDecimal(follow.getMonthBalance()).add(diff));
            follow.setYearBalance(BalanceUtil.dealBigDecimal(follow.getYearBalance()).add(diff));
            // A later year opens from the shifted closing, so its year start moves too. Within the
            // same year, the year start is the year's opening and stays as it is.
            if (follow.getYear() > balance.getYear()) {
                follow.setYearStart(BalanceUtil.dealBigDecimal(follow.getYearStart()).add(diff));
            } else if (withFollow) {
                dealFollow(balance, follow);
            }
            // Each later period is written back with its own update.
            persistBalanceData.updateBalance(follow);
        }
    }

    /**
     * Marks the init-log and bill-log rows dealt with as done, and the obsolete bill-log rows of the
     * recalculated dimensions from the first recalculated period on.
     */
    private void doneLogs() {
        Set<Long> initLogIds = new HashSet<>(16);
        Set<Long> logIds = new HashSet<>(16);
        Set<Long> orgIds = new HashSet<>(16);
        String tableName = null;
        Date minStartDate = null;
        for (BalanceData balanceData : dealBalanceData.values()) {
            for (Balance balance : balanceData.getBalances()) {
                if (balance.getInitLogIds() != null) {
                    initLogIds.addAll(balance.getInitLogIds());
                }
                if (balance.getLogIds() != null) {
                    logIds.addAll(balance.getLogIds());
                }
                // The orgs and the earliest start date across all dimensions bound which obsolete
                // bill-log rows are closed.
                orgIds.add(balance.getOrgId());
                // The type passed to doneUndoLogs comes from the table of the last balance seen.
                tableName = balance.getBalanceTableName();
                if (minStartDate == null || balance.getStartDate().before(minStartDate)) {
                    minStartDate = balance.getStartDate();
                }
            }
        }
        CalculateBalanceDao dao = CalculateBalanceDao.getInstance();
        dao.doneInitLogs(initLogIds);
        dao.doneLogs(logIds);
        // Obsolete rows are closed only when ids were set and at least one balance was dealt with.
        if (undoBalanceLogIds != null && !undoBalanceLogIds.isEmpty() && minStartDate != null) {
            dao.doneUndoLogs(undoBalanceLogIds, orgIds, BalanceUtil.getTypeByTableName(tableName), minStartDate);
        }
    }
}
