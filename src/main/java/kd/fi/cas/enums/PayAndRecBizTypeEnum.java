package kd.fi.cas.enums;

/**
 * Business types of the pay and receipt types (paymenttype.biztype): funds moved up to the
 * head office's account.
 */
public enum PayAndRecBizTypeEnum {

    /**
     * The value equals the name, as stored in paymenttype.biztype.
     */
    FUNDS_UP("FUNDS_UP");

    private final String value;

    PayAndRecBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
