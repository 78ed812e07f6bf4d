/*
 * Carries the filters of one balance-table query as mutable fields with plain accessors, plus a
 * toString that prints every field in declaration order. Sets and dates are stored and returned by
 * reference, so changing one through a getter changes this parameter and any other holder of the
 * same object. Every field starts null until its setter is called, including the boxed period ids.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

import java.util.Date;
import java.util.Set;

import kd.fi.cas.business.balancemodel.service.balance.BalanceQueryType;
import kd.fi.cas.enums.CategoryEnum;
import kd.fi.cas.enums.TimeTypeEnum;

/**
 * 余额表查询参数. It is changed during a query: the period paths reset the dates to the period
 * bounds, and the direct-account path replaces the bank ids and the balance type.
 */
public class BalanceQueryParam {
    private BalDataSourceEnum dataSource;// 数据来源
    private CategoryEnum balanceType;// 账户类别
    private TimeTypeEnum timeType;// 按日期或按期间
    /**
     * May hold null, which is what getEnum returns for an unknown code.
     */
    private BalanceQueryType balanceQueryType;// 余额查询方式
    /**
     * Date references are kept as given, so mutating a returned Date changes this parameter too.
     */
    private Date startDate;// 开始日期
    private Date endDate;// 结束日期
    /**
     * Boxed Long, so an unset period is null rather than 0; unboxing it without a check throws
     * NullPointerException.
     */
    private Long periodFrom;// 开始期间id
    private Long periodTo;// 结束期间id
    /**
     * toString prints null for an unset set, otherwise the set's own toString.
     */
    private Set<Long> cashAcctIds;// 现金账户id
    private Set<Long> bankAcctIds;// 银行账户id
    private Set<Long> currencyIds;// 币种id
    private Set<Long> orgIds;// 组织id

    public BalDataSourceEnum getDataSource() {
        return dataSource;
    }

    public void setDataSource(BalDataSourceEnum dataSource) {
        this.dataSource = dataSource;
    }

    public CategoryEnum getBalanceType() {
        return balanceType;
    }

    public void setBalanceType(CategoryEnum balanceType) {
        this.balanceType = balanceType;
    }

    public TimeTypeEnum getTimeType() {
        return timeType;
    }

    public void setTimeType(TimeTypeEnum timeType) {
        this.timeType = timeType;
    }

    public BalanceQueryType getBalanceQueryType() {
        return balanceQueryType;
    }

    public void setBalanceQueryType(BalanceQueryType balanceQueryType) {
        this.balanceQueryType = balanceQueryType;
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

    public Long getPeriodFrom() {
        return periodFrom;
    }

    public void setPeriodFrom(Long periodFrom) {
        this.periodFrom = periodFrom;
    }

    public Long getPeriodTo() {
        return periodTo;
    }

    public void setPeriodTo(Long periodTo) {
        this.periodTo = periodTo;
    }

    public Set<Long> getCashAcctIds() {
        return cashAcctIds;
    }

    public void setCashAcctIds(Set<Long> cashAcctIds) {
        this.cashAcctIds = cashAcctIds;
    }

    public Set<Long> getBankAcctIds() {
        return bankAcctIds;
    }

    public void setBankAcctIds(Set<Long> bankAcctIds) {
        this.bankAcctIds = bankAcctIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    @Override
    public String toString() {
        // String concatenation passes each field through String.valueOf, so null fields print as
        // null instead of throwing.
        return "BalanceQueryParam{dataSource=" + dataSource
                + ", balanceType=" + balanceType
                + ", timeType=" + timeType
                + ", balanceQueryType=" + balanceQueryType
                + ", startDate=" + startDate
                + ", endDate=" + endDate
                + ", periodFrom=" + periodFrom
                + ", periodTo=" + periodTo
                + ", cashAcctIds=" + cashAcctIds
                + ", bankAcctIds=" + bankAcctIds
                + ", currencyIds=" + currencyIds
                + ", orgIds=" + orgIds + "}";
    }
}
