package kd.fi.cas.compare.data;

/**
 * One comparison between a source property and a target property. The rules of one group must
 * all pass for a source and a target to be candidates of each other.
 */
public class CompareRule {

    /**
     * EQUALS: equal text, or equal numbers when both sides are numbers.
     * DATE_DIFF: both sides are yyyy-MM-dd dates at most extraVal days apart.
     * STR_MATCH: extraVal 1 = one side starts with the other, -1 = one side ends with the other,
     * 0 = one side contains the other.
     * CONTAINS: one side, split by the separator in extraVal, has the other side as a part.
     */
    public enum Symbol {
        /**
         * Both sides are compared as trimmed text, with a missing value as empty text. The symbol
         * is used only when neither side is empty.
         */
        EQUALS, DATE_DIFF, STR_MATCH, CONTAINS
    }

    private Symbol symbol;

    /**
     * For DATE_DIFF this is a whole number of days as text (null means 0). For STR_MATCH it must
     * be an Integer. For CONTAINS its text is the literal separator.
     */
    private Object extraVal;

    /**
     * When TRUE, the rule passes if exactly one side is empty.
     */
    private Boolean nullMatch;

    /**
     * When TRUE, the rule passes if both sides are empty.
     */
    private Boolean allNullMatch;

    /**
     * Read from the source record's rows. Any of its values may pass.
     */
    private String propNameSrc;

    /**
     * Read from the target record's rows.
     */
    private String propNameTgt;

    public Symbol getSymbol() {
        return symbol;
    }

    public void setSymbol(Symbol symbol) {
        this.symbol = symbol;
    }

    public Object getExtraVal() {
        return extraVal;
    }

    public void setExtraVal(Object extraVal) {
        this.extraVal = extraVal;
    }

    public Boolean getNullMatch() {
        return nullMatch;
    }

    public void setNullMatch(Boolean nullMatch) {
        this.nullMatch = nullMatch;
    }

    public Boolean getAllNullMatch() {
        return allNullMatch;
    }

    public void setAllNullMatch(Boolean allNullMatch) {
        this.allNullMatch = allNullMatch;
    }

    public String getPropNameSrc() {
        return propNameSrc;
    }

    public void setPropNameSrc(String propNameSrc) {
        this.propNameSrc = propNameSrc;
    }

    public String getPropNameTgt() {
        return propNameTgt;
    }

    public void setPropNameTgt(String propNameTgt) {
        this.propNameTgt = propNameTgt;
    }

    @Override
    public String toString() {
        return propNameSrc + " " + symbol + "(" + extraVal + ") " + propNameTgt;
    }
}
