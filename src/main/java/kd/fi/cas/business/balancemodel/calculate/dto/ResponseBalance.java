/*
 * Keeps rows and dates in the order they were added, through a LinkedHashMap and LinkedHashSets,
 * so callers get them back in that order without a sort. Rows are keyed by the millis of their
 * start date, and dates are held as passed in.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The balance rows of one dimension returned by a balance query, one per period start date.
 */
public class ResponseBalance {

    private final Map<Long, Balance> balances = new LinkedHashMap<>(16);

    private final Set<Date> startDates = new LinkedHashSet<>(16);

    private final Set<Date> endDates = new LinkedHashSet<>(16);

    /**
     * A second row with the same start instant replaces the first but keeps its place in the
     * order; a null start date throws NullPointerException.
     */
    public void setBalances(Balance balance) {
        balances.put(balance.getStartDate().getTime(), balance);
    }

    public void setStartDates(Date startDate) {
        startDates.add(startDate);
    }

    public void setEndDates(Date endDate) {
        endDates.add(endDate);
    }

    public List<Balance> getBalances() {
        return new ArrayList<>(balances.values());
    }

    /**
     * Returns the live set, so changes by the caller show up here.
     */
    public Set<Date> getStartDates() {
        return startDates;
    }

    public Balance getBalance(Date startDate) {
        return startDate == null ? null : balances.get(startDate.getTime());
    }
}
