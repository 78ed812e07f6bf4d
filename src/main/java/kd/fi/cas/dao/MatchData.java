/*
 * Holds the input of one auto-match task. A caller fills the rule id, the rule groups and the
 * statement and journal rows through the setters, and readers get back the same list objects,
 * because each setter stores the reference it is given.
 */
package kd.fi.cas.dao;

import java.util.List;
import java.util.Map;

import kd.fi.cas.compare.data.CompareRule;

/**
 * The input of one auto-match task: the rule groups and the statement (source) and journal
 * (target) rows.
 */
public class MatchData {

    private Long ruleId;

    /**
     * The outer list holds the groups, and each inner list holds the CompareRule items of one
     * group.
     */
    private List<List<CompareRule>> rules;

    private List<Map<String, Object>> srcDataList;

    private List<Map<String, Object>> tarDataList;

    public Long getRuleId() {
        return ruleId;
    }

    /**
     * Takes a primitive long that is boxed into the field, so getRuleId returns null only until
     * this setter has been called.
     */
    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public List<List<CompareRule>> getRules() {
        return rules;
    }

    public void setRules(List<List<CompareRule>> rules) {
        this.rules = rules;
    }

    public List<Map<String, Object>> getSrcDataList() {
        return srcDataList;
    }

    public void setSrcDataList(List<Map<String, Object>> srcDataList) {
        this.srcDataList = srcDataList;
    }

    public List<Map<String, Object>> getTarDataList() {
        return tarDataList;
    }

    public void setTarDataList(List<Map<String, Object>> tarDataList) {
        this.tarDataList = tarDataList;
    }
}
