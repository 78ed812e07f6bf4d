package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Date;

/**
 * One accounting period of a by-period balance query: its year, id, number and date bounds, and
 * the begin date of its year.
 */
public class PeriodParam {
    /**
     * year and period are ints and read 0 until set. periodId is a Long and stays null until set.
     */
    private int year;// 期间年度
    private Long periodId;// 期间id
    private int period;// 期间号
    private String periodNumber;// 期间编码
    /**
     * The period and year bounds are Date objects kept as given, not copied.
     */
    private Date startDate_period;// 期间开始日期
    private Date endDate_period;// 期间结束日期
    private Date startDate_year;// 年度开始日期

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public void setPeriodNumber(String periodNumber) {
        this.periodNumber = periodNumber;
    }

    public Date getStartDate_period() {
        return startDate_period;
    }

    public void setStartDate_period(Date startDate_period) {
        this.startDate_period = startDate_period;
    }

    public Date getEndDate_period() {
        return endDate_period;
    }

    public void setEndDate_period(Date endDate_period) {
        this.endDate_period = endDate_period;
    }

    public Date getStartDate_year() {
        return startDate_year;
    }

    public void setStartDate_year(Date startDate_year) {
        this.startDate_year = startDate_year;
    }
}
