package kd.fi.cas.enums;

/**
 * Status codes of the bills (billstatus): C audited, D paid, G charged back.
 */
public enum BillStatusEnum {

    AUDIT("C"),
    PAY("D"),
    CHARGEBANK("G");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
