/*
 * Maps each pay status of a detail row to the one-digit code stored in entry_paystatus, which
 * getValue returns.
 */
package kd.fi.cas.enums;

/**
 * 付款申请单付款明细的付款状态（entry_paystatus）。
 */
public enum PayStatusEnum {

    NOTPAYING("0"),
    PAYSCHEFUND("1"),
    PAYING("2"),
    PAYMENTSUCCESS("3"),
    CLANCEL("4");

    private final String value;

    PayStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
