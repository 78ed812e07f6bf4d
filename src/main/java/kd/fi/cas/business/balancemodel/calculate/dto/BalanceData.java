package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The balance rows of one dimension (org, account, currency), one per period start date. The set
 * of start dates is kept apart from the rows: callers add dates to it that have no row yet, to
 * look up the period before them.
 */
public class BalanceData {

    private final Set<Date> startDates = new HashSet<>(16);

    /**
     * Rows by the millis of their start date, so a Timestamp and a Date of the same instant match.
     */
    private final Map<Long, Balance> balances = new HashMap<>(16);

    public Balance getBalance(Date startDate) {
        if (startDate == null) {
            return null;
        }
        return balances.get(startDate.getTime());
    }

    /**
     * Puts the row under its start date, replacing the row held for that date, and adds the date.
     */
    public void setBalance(Balance balance) {
        // A null start date throws a NullPointerException. A second row with the same millis
        // replaces the first.
        balances.put(balance.getStartDate().getTime(), balance);
        setStartDate(balance.getStartDate());
    }

    /**
     * The live set of start dates.
     */
    public Set<Date> getStartDates() {
        return startDates;
    }

    public void setStartDate(Date startDate) {
        // The date is stored as a new plain Date, so a Timestamp passed in matches by millis, and
        // later changes to the caller's object do not reach the set.
        startDates.add(new Date(startDate.getTime()));
    }

    /**
     * The rows held, earliest start date first.
     */
    public List<Balance> getBalances() {
        List<Balance> list = new ArrayList<>(balances.values());
        // Each call sorts a new list by millis, so changing the list does not change the rows
        // held.
        list.sort(Comparator.comparing(b -> b.getStartDate().getTime()));
        return list;
    }

    public Long getOrgId() {
        List<Balance> list = getBalances();
        // This is the org of the earliest row. It is null when no rows are held, even if start
        // dates were added.
        return list.isEmpty() ? null : list.get(0).getOrgId();
    }
}
