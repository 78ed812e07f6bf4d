package kd.fi.cas.business.balancemodel.log.enums;

/**
 * The operation a balance-log row records; its name is stored in foperatetype.
 */
public enum OperateType {
    /**
     * name() is written to the log row, so renaming a constant changes the stored text. DELETE
     * makes the reset log negate its amounts.
     */
    ADD,
    DELETE
}
