/*
 * Mutable carrier of query options with no logic of its own. Every field starts as null or false
 * except recomputeCurrent, which starts as Boolean.FALSE.
 */
package kd.fi.cas.business.balancemodel.calculate.dto;

import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The parameters of a balance query, a movement query or a recalculation. A null or empty org,
 * account or currency set means all of them.
 */
public class RequestBalanceParameter {

    private Set<Long> orgIds;
    private Set<Long> accountIds;
    private Set<Long> currencyIds;
    private String type;
    /**
     * balanceData4Daily reads movements from the period holding this date onwards.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Starts as FALSE rather than null, so unboxing it in a condition works unless a caller
     * explicitly sets null.
     */
    private Boolean recomputeCurrent = Boolean.FALSE;
    /**
     * Keyed by a Long id and holding platform DynamicObject values; it stays null until set.
     */
    private Map<Long, DynamicObject> startInitState;
    /**
     * Keyed by a String; like startInitState, null until a caller sets it.
     */
    private Map<String, Boolean> resetJournals;
    /**
     * This flag and queryByPeriod are primitives, so both read false until set.
     */
    private boolean oldBalance;
    private boolean queryByPeriod;

    public Set<Long> getOrgIds() {
        return orgIds;
    }

    public void setOrgIds(Set<Long> orgIds) {
        this.orgIds = orgIds;
    }

    public Set<Long> getAccountIds() {
        return accountIds;
    }

    public void setAccountIds(Set<Long> accountIds) {
        this.accountIds = accountIds;
    }

    public Set<Long> getCurrencyIds() {
        return currencyIds;
    }

    public void setCurrencyIds(Set<Long> currencyIds) {
        this.currencyIds = currencyIds;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public Boolean getRecomputeCurrent() {
        return recomputeCurrent;
    }

    public void setRecomputeCurrent(Boolean recomputeCurrent) {
        this.recomputeCurrent = recomputeCurrent;
    }

    public Map<Long, DynamicObject> getStartInitState() {
        return startInitState;
    }

    public void setStartInitState(Map<Long, DynamicObject> startInitState) {
        this.startInitState = startInitState;
    }

    public Map<String, Boolean> getResetJournals() {
        return resetJournals;
    }

    public void setResetJournals(Map<String, Boolean> resetJournals) {
        this.resetJournals = resetJournals;
    }

    public boolean isOldBalance() {
        return oldBalance;
    }

    public void setOldBalance(boolean oldBalance) {
        this.oldBalance = oldBalance;
    }

    public boolean isQueryByPeriod() {
        return queryByPeriod;
    }

    public void setQueryByPeriod(boolean queryByPeriod) {
        this.queryByPeriod = queryByPeriod;
    }
}
