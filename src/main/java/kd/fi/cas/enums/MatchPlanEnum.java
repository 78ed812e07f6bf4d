package kd.fi.cas.enums;

/**
 * Comparison codes stored as "condition" in a reconciliation rule's plan. Any other code compares
 * for equality.
 */
public enum MatchPlanEnum {

    /**
     * DIFF pairs with the plan's num, e.g. an allowed day difference.
     */
    DIFF("diff"),
    LIKE("like"),
    LIKERIGHT("likeright"),
    LIKEBOTH("likeboth"),
    CONTAIN("contain");

    private final String value;

    MatchPlanEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
