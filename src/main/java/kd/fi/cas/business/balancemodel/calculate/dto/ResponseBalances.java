/*
 * Holds one balance row of a balance query as plain state that callers fill through the setters
 * and read through the getters; nothing here checks or derives any field.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;

/**
 * One balance row of a balance query: its dimension, period dates, balance type and amounts.
 */
public class ResponseBalances {

    private Long orgId;
    private Long accountId;
    private Long currencyId;
    /**
     * Start and end of the period the row covers, set by the caller with no check that start comes
     * before end.
     */
    private Date startDate;
    private Date endDate;
    private String type;
    /**
     * The amounts of the row; null until setBalance is called.
     */
    private Balance balance;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Balance getBalance() {
        return balance;
    }

    public void setBalance(Balance balance) {
        this.balance = balance;
    }
}
