/*
 * Numeric codes for three balance data sources; getValue gives a constant's code and getEnum maps
 * a code back.
 */
package kd.fi.cas.business.balancemodel.service.report.reportbalance.entity;

public enum BalDataSourceEnum {
    JOURNAL(1),// 余额模型-日记账类型数据
    BEI(2),//余额模型-网银数据
    DIRECTACCT(3);


    private int value;

    BalDataSourceEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static BalDataSourceEnum getEnum(int value) {
        switch (value) {
            case 1:
                return JOURNAL;
            case 2:
                return BEI;
            case 3:
                return DIRECTACCT;
        }
        // Codes other than 1, 2 and 3 give null, so callers must check the result before using it.
        return null;
    }
}
