/*
 * Balance type codes stored as text; BEI ("10") has no balance table in BalanceModelMeta.
 */
package kd.fi.cas.business.balancemodel.log.enums;

/**
 * 余额类型：现金日记账、银行日记账、银行对账单、网银数据
 */
public enum BalanceType {

    CASH("1"),
    JOURNAL("2"),
    STATE("3"),
    BEI("10");

    private final String value;

    BalanceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
