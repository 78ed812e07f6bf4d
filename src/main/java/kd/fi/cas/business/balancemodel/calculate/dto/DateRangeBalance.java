/*
 * Immutable value: all four fields are final and set only by the constructor, which takes them as
 * given without checks, so a null date or period type passes straight through.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;

/**
 * One accounting period: its begin and end date, its year and its period type.
 */
public class DateRangeBalance {

    private final Date startDate;

    private final Date endDate;

    private final int year;

    /**
     * Boxed, so it may be null, while the year is a primitive int.
     */
    private final Long periodTypeId;

    public DateRangeBalance(Date startDate, Date endDate, int year, Long periodTypeId) {
        this.startDate = startDate;
        this.endDate = endDate;
        this.year = year;
        this.periodTypeId = periodTypeId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public int getYear() {
        return year;
    }

    public Long getPeriodTypeId() {
        return periodTypeId;
    }
}
