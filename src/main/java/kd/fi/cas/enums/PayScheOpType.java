package kd.fi.cas.enums;

/**
 * Pay-schedule operations that release amounts from pay bills: the value is written to the
 * release record (optype), the op is the operation run on the pay bills the release empties.
 */
public enum PayScheOpType {

    /**
     * For BACK the recorded value and the operation differ: back is recorded, backbill runs.
     */
    BACK("back", "backbill"),
    DELETE("delete", "delete");

    private final String value;

    private final String op;

    PayScheOpType(String value, String op) {
        this.value = value;
        this.op = op;
    }

    public String getValue() {
        return value;
    }

    public String getOp() {
        return op;
    }
}
