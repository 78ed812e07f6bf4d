package kd.fi.cas.enums;

/**
 * 余额表查询方式：按日期、按期间
 */
public enum TimeTypeEnum {
    BYDATE(1),// 按日期
    BYPERIOD(2);// 按期间

    private int value;

    TimeTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of the code 1 or 2; null for any other code.
     */
    public static TimeTypeEnum getEnum(int value) {
        // An unknown code returns null, so a caller switching on the result must handle null
        // first.
        for (TimeTypeEnum timeType : values()) {
            if (timeType.value == value) {
                return timeType;
            }
        }
        return null;
    }
}
