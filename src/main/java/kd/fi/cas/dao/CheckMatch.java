package kd.fi.cas.dao;

/**
 * One element of a reconciliation rule's plan (JSON): which statement field is compared with
 * which journal field, how, and how empty values count.
 */
public class CheckMatch {

    /**
     * Statement field name.
     */
    private String bankstatement;

    /**
     * Journal field name.
     */
    private String bankjournal;

    /**
     * A MatchPlanEnum value; any other value compares for equality.
     */
    private String condition;

    /**
     * A whole number, e.g. the allowed day difference.
     */
    private String num;

    /**
     * Empty-value flag of the plan, held as text like the other fields, so a caller decides which
     * text means on.
     */
    private String isnullmatch;

    /**
     * Second empty-value flag of the plan, also text; read it the same way as isnullmatch.
     */
    private String isallnullmatch;

    public String getBankstatement() {
        return bankstatement;
    }

    public void setBankstatement(String bankstatement) {
        this.bankstatement = bankstatement;
    }

    public String getBankjournal() {
        return bankjournal;
    }

    public void setBankjournal(String bankjournal) {
        this.bankjournal = bankjournal;
    }

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Returned as text; a caller that needs the number must parse it and handle blank or
     * non-numeric text.
     */
    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getIsnullmatch() {
        return isnullmatch;
    }

    public void setIsnullmatch(String isnullmatch) {
        this.isnullmatch = isnullmatch;
    }

    public String getIsallnullmatch() {
        return isallnullmatch;
    }

    public void setIsallnullmatch(String isallnullmatch) {
        this.isallnullmatch = isallnullmatch;
    }
}
