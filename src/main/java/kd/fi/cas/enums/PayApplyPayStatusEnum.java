/*
 * Maps each header pay status to the one-letter code stored in paidstatus, which getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单表头付款状态（paidstatus）。
 */
public enum PayApplyPayStatusEnum {

    NOTPAYING("A"),
    PAYSCHE("B"),
    PAYING("C"),
    SUCCESS("D");

    private final String value;

    PayApplyPayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
