package kd.fi.cas.enums;

/**
 * Status codes of the pay bills (billstatus). The paid and after-payment codes are the set the
 * e_dpamt upgrade counts literally as ('D','F','I','G','H'); A is a draft, C audited, and G and H are the
 * statuses the entrust upgrade leaves out as charged back or dead.
 */
public enum BillStatusEnum {

    /**
     * These codes are stored in billstatus; draft A has no constant here.
     */
    AUDIT("C"),
    PAY("D"),
    RENOTE("F"),
    CHARGEBANK("G"),
    DEAD("H"),
    REFUND("I");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
