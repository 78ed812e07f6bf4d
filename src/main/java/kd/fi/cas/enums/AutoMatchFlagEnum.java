package kd.fi.cas.enums;

/**
 * Match state codes stored in the *matchflag fields of business bills.
 */
public enum AutoMatchFlagEnum {

    NONE("0"),
    SOME("1"),
    ALL("2"),
    ERROR("3"),
    NONEED("4");

    /**
     * These codes are stored on bills, so changing one breaks bills saved earlier.
     */
    private final String value;

    AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
