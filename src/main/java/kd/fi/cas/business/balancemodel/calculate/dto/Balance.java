/*
 * Mutable holder with getters and setters and no logic of its own. PersistBalanceData reads its
 * fields to build the insert and update parameters, while BalanceData and ResponseBalance key each
 * row by the millis of its start date.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Set;

/**
 * One balance row of a dimension (org, account, currency) in one period. Read from and written to
 * the new balance table; the calculators also use it for the movements to apply.
 * <p>initLogIds are the init-log rows and logIds the bill-log rows the row was built from; they are
 * marked done once applied.
 */
public class Balance {

    /**
     * Key of the stored row: updateBalance matches FID against it and saveBalance inserts it as
     * FID.
     */
    private Long id;
    /**
     * Names the table PersistBalanceData writes to; it is not itself a column of that table.
     */
    private String balanceTableName;
    private Long orgId;
    /**
     * Neither statement of PersistBalanceData writes this name.
     */
    private String orgName;
    private Long accountId;
    private Long currencyId;
    /**
     * Like orgName, not written by PersistBalanceData.
     */
    private String currencyName;
    /**
     * All amount fields may be null here; PersistBalanceData passes each through
     * BalanceUtil.dealBigDecimal before storing it.
     */
    private BigDecimal monthStart;
    private BigDecimal monthBalance;
    private BigDecimal payAmount;
    private BigDecimal revenueAmount;
    /**
     * Must be set before the row goes into BalanceData or ResponseBalance, since both call getTime
     * on it to build the map key.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Primitive, so an unset year or month reads as 0 and is inserted as 0.
     */
    private int year;
    private int month;
    /**
     * Boxed and possibly null; it is stored as "1" only when it is Boolean.TRUE.
     */
    private Boolean reset;
    /**
     * Boxed and possibly null; a null is stored as 0.
     */
    private Integer stroke;
    private Set<Long> initLogIds;
    private Set<Long> logIds;
    /**
     * Neither this nor yearDebit is written by PersistBalanceData.
     */
    private BigDecimal yearCredit;
    private BigDecimal yearDebit;
    /**
     * The four year fields are written by both the insert and the update, next to the month
     * fields.
     */
    private BigDecimal yearStart;
    private BigDecimal yearBalance;
    private BigDecimal yearPayAmount;
    private BigDecimal yearRecAmount;
    /**
     * Primitive, so it starts false; neither statement of PersistBalanceData writes it.
     */
    private boolean state;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getBalanceTableName() {
        return balanceTableName;
    }

    public void setBalanceTableName(String balanceTableName) {
        this.balanceTableName = balanceTableName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public String getCurrencyName() {
        return currencyName;
    }

    public void setCurrencyName(String currencyName) {
        this.currencyName = currencyName;
    }

    public BigDecimal getMonthStart() {
        return monthStart;
    }

    public void setMonthStart(BigDecimal monthStart) {
        this.monthStart = monthStart;
    }

    public BigDecimal getMonthBalance() {
        return monthBalance;
    }

    public void setMonthBalance(BigDecimal monthBalance) {
        this.monthBalance = monthBalance;
    }

    public BigDecimal getPayAmount() {
        return payAmount;
    }

    public void setPayAmount(BigDecimal payAmount) {
        this.payAmount = payAmount;
    }

    public BigDecimal getRevenueAmount() {
        return revenueAmount;
    }

    public void setRevenueAmount(BigDecimal revenueAmount) {
        this.revenueAmount = revenueAmount;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public Boolean getReset() {
        return reset;
    }

    public void setReset(Boolean reset) {
        this.reset = reset;
    }

    public Integer getStroke() {
        return stroke;
    }

    public void setStroke(Integer stroke) {
        this.stroke = stroke;
    }

    public Set<Long> getInitLogIds() {
        return initLogIds;
    }

    public void setInitLogIds(Set<Long> initLogIds) {
        this.initLogIds = initLogIds;
    }

    public Set<Long> getLogIds() {
        return logIds;
    }

    public void setLogIds(Set<Long> logIds) {
        this.logIds = logIds;
    }

    public BigDecimal getYearCredit() {
        return yearCredit;
    }

    public void setYearCredit(BigDecimal yearCredit) {
        this.yearCredit = yearCredit;
    }

    public BigDecimal getYearDebit() {
        return yearDebit;
    }

    public void setYearDebit(BigDecimal yearDebit) {
        this.yearDebit = yearDebit;
    }

    public BigDecimal getYearStart() {
        return yearStart;
    }

    public void setYearStart(BigDecimal yearStart) {
        this.yearStart = yearStart;
    }

    public BigDecimal getYearBalance() {
        return yearBalance;
    }

    public void setYearBalance(BigDecimal yearBalance) {
        this.yearBalance = yearBalance;
    }

    public BigDecimal getYearPayAmount() {
        return yearPayAmount;
    }

    public void setYearPayAmount(BigDecimal yearPayAmount) {
        this.yearPayAmount = yearPayAmount;
    }

    public BigDecimal getYearRecAmount() {
        return yearRecAmount;
    }

    public void setYearRecAmount(BigDecimal yearRecAmount) {
        this.yearRecAmount = yearRecAmount;
    }

    public boolean isState() {
        return state;
    }

    public void setState(boolean state) {
        this.state = state;
    }
}
