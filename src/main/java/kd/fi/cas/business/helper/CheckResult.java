/*
 * Mutable holder for one auto-match outcome. Every field starts null and is set and read through
 * plain accessors; the list and the dates are stored and returned by reference.
 */
package kd.fi.cas.business.helper;

import java.util.Date;
import java.util.List;

import kd.fi.cas.compare.result.CompareResult;

/**
 * The outcome of one bank auto-match task: the statement/journal id groups found, the rule used
 * and the task's date range.
 */
public class CheckResult {

    private Long ruleId;

    private List<CompareResult> compareResults;

    /**
     * bizData and bizDataEnd keep the Date references they are given, so mutating one through its
     * getter changes this result.
     */
    private Date bizData;

    private Date bizDataEnd;

    /**
     * Boxed Boolean, so it may be null; unboxing it in a condition without a check throws
     * NullPointerException.
     */
    private Boolean unReachData;

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public List<CompareResult> getCompareResults() {
        return compareResults;
    }

    public void setCompareResults(List<CompareResult> compareResults) {
        this.compareResults = compareResults;
    }

    public Date getBizData() {
        return bizData;
    }

    public void setBizData(Date bizData) {
        this.bizData = bizData;
    }

    public Date getBizDataEnd() {
        return bizDataEnd;
    }

    public void setBizDataEnd(Date bizDataEnd) {
        this.bizDataEnd = bizDataEnd;
    }

    public Boolean getUnReachData() {
        return unReachData;
    }

    public void setUnReachData(Boolean unReachData) {
        this.unReachData = unReachData;
    }
}
