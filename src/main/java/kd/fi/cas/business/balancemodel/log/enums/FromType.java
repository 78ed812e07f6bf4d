package kd.fi.cas.business.balancemodel.log.enums;

/**
 * Where an init-log row comes from. The value is stored in fformtype and equals the constant's
 * name, so toString() and getValue() give the same text.
 */
public enum FromType {

    /** 出纳初始化 */
    INIT_CASH("INIT_CASH"),
    /** 银行对账单初始化 */
    INIT_STATE("INIT_STATE"),
    /** 出纳反初始化 */
    RECINIT_CASH("RECINIT_CASH"),
    /** 银行对账单反初始化 */
    RECINIT_STATE("RECINIT_STATE"),
    /** 期初余额重置 */
    RESET("RESET"),
    /** 启用对账单 */
    START_STATE("START_STATE");

    /**
     * The reset log writes getValue() into each row, so changing a value changes the stored text.
     */
    private final String value;

    FromType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
