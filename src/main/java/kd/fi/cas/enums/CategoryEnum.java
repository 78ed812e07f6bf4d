package kd.fi.cas.enums;

/**
 * 余额表账户类别：现金、银行、现金和银行、网银
 */
public enum CategoryEnum {
    CASH(1),// 现金
    BANK(2),// 银行
    CASHANDBANK(3),// 现金和银行
    BEI(4);// 网银

    /**
     * getEnum maps this int code back to its constant.
     */
    private int value;

    CategoryEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The constant of the code 1, 2, 3 or 4; null for any other code.
     */
    public static CategoryEnum getEnum(int value) {
        // A linear scan over four constants; an unknown code such as 0 returns null, so callers
        // must check for it.
        for (CategoryEnum category : values()) {
            if (category.value == value) {
                return category;
            }
        }
        return null;
    }
}
