/*
 * Enumerates the three ways a balance is queried, each tied to a fixed integer code that getEnum
 * maps back to its constant by scanning values().
 */
package kd.fi.cas.business.balancemodel.service.balance;

/**
 * 余额查询方式：期初（开始日期的余额）、期初加发生额、期末（结束日期的余额）
 */
public enum BalanceQueryType {

    BEGINDATE(1),
    BEGINDATE_ENDOCCUR(2),
    ENDDATE(3);

    /**
     * getEnum matches on this code, so each constant's code must stay distinct.
     */
    private final int value;

    BalanceQueryType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of the code 1, 2 or 3; null for any other code.
     */
    public static BalanceQueryType getEnum(int value) {
        for (BalanceQueryType queryType : values()) {
            if (queryType.value == value) {
                return queryType;
            }
        }
        return null;
    }
}
