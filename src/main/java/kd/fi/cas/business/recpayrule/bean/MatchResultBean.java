package kd.fi.cas.business.recpayrule.bean;

/**
 * The rule found for one bill: the rule and rule entry ids and the entry's rule name; the old rule
 * name is the bill's before matching.
 */
public class MatchResultBean {

    private final Long billId;

    private final String oldRuleName;

    private String newRuleName;

    /**
     * Ids are kept as Object, in whatever type the caller sets.
     */
    private Object ruleId;

    private Object entryRuleId;

    /**
     * Bill id and old rule name are fixed at creation. The new name and both rule ids stay null
     * until set.
     */
    public MatchResultBean(Long billId, String oldRuleName) {
        this.billId = billId;
        this.oldRuleName = oldRuleName;
    }

    public Long getBillId() {
        return billId;
    }

    public String getOldRuleName() {
        return oldRuleName;
    }

    public String getNewRuleName() {
        return newRuleName;
    }

    public void setNewRuleName(String newRuleName) {
        this.newRuleName = newRuleName;
    }

    public Object getRuleId() {
        return ruleId;
    }

    public void setRuleId(Object ruleId) {
        this.ruleId = ruleId;
    }

    public Object getEntryRuleId() {
        return entryRuleId;
    }

    public void setEntryRuleId(Object entryRuleId) {
        this.entryRuleId = entryRuleId;
    }
}
