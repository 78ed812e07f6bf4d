package kd.fi.cas.enums;

/**
 * The bank's status of an agent-pay bill (bankagentpaystatus): every row paid (TS) or every row
 * failed (TF).
 */
public enum BeBillStatusEnum {

    /**
     * Only the all-paid and all-failed codes are defined here.
     */
    TS("TS"),
    TF("TF");

    private final String value;

    BeBillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
