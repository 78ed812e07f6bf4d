/*
 * Holds the inputs for one balance calculation as a plain mutable bean: arrays of DynamicObject
 * records, a set of account ids to remove, a single account id, per-account lookup maps, amounts
 * keyed by string, and an end date. It has no logic or validation, so every field stays null until
 * its setter is called. Getters return the stored references and setters keep the caller's array,
 * map or set instead of a copy, so changes made by either side are visible to the other.
 */
package kd.fi.cas.business.pojo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class CalcuteBalancerRequestParam {
    /**
     * 银行余额
     */
    private DynamicObject[] statemBals;
    /**
     * 单据
     */
    private DynamicObject[] recInitObject;
    /**
     * 账号
     */
    private Set<Long> removeAccountIds;

    /**
     * Boxed id, so it can be null when no single account is chosen.
     */
    private Long account;
    /**
     * 收付关系信息
     */
    private Map<Long, DynamicObject> recDecAccounts;

    /**
     * Separate from recInitObject; both are record arrays set independently by the caller.
     */
    private DynamicObject[] inits;

    /**
     * Amounts keyed by a string key; the key format is decided by whoever fills the map.
     */
    private Map<String, BigDecimal> statmMap;

    /**
     * Kept by reference; a caller mutating the Date after setting it changes the value seen here.
     */
    private Date endDate;
    /**
     * 账号对应币别
     */
    private Map<Long, Set<Long>> acctToCnyMap;

    public DynamicObject[] getStatemBals() {
        return statemBals;
    }

    public void setStatemBals(DynamicObject[] statemBals) {
        this.statemBals = statemBals;
    }

    public DynamicObject[] getRecInitObject() {
        return recInitObject;
    }

    public void setRecInitObject(DynamicObject[] recInitObject) {
        this.recInitObject = recInitObject;
    }

    public Set<Long> getRemoveAccountIds() {
        return removeAccountIds;
    }

    public void setRemoveAccountIds(Set<Long> removeAccountIds) {
        this.removeAccountIds = removeAccountIds;
    }

    public Long getAccount() {
        return account;
    }

    public void setAccount(Long account) {
        this.account = account;
    }

    public Map<Long, DynamicObject> getRecDecAccounts() {
        return recDecAccounts;
    }

    public void setRecDecAccounts(Map<Long, DynamicObject> recDecAccounts) {
        this.recDecAccounts = recDecAccounts;
    }

    public DynamicObject[] getInits() {
        return inits;
    }

    public void setInits(DynamicObject[] inits) {
        this.inits = inits;
    }

    public Map<String, BigDecimal> getStatmMap() {
        return statmMap;
    }

    public void setStatmMap(Map<String, BigDecimal> statmMap) {
        this.statmMap = statmMap;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<Long, Set<Long>> getAcctToCnyMap() {
        return acctToCnyMap;
    }

    public void setAcctToCnyMap(Map<Long, Set<Long>> acctToCnyMap) {
        this.acctToCnyMap = acctToCnyMap;
    }
}
