/*
 * Holds the header statuses computed for a pay application: the pay status as an enum value and
 * three flags.
 */
package kd.fi.cas.result;

import kd.fi.cas.enums.PayApplyPayStatusEnum;

/**
 * 付款申请单表头冗余状态：付款状态、退单标识、部分付款安排标识、部分付款标识。
 */
public class PayApplyStatusResult {

    private PayApplyPayStatusEnum payStatus;
    /**
     * The flags are boxed Booleans, so null marks a flag that was never set, distinct from false.
     */
    private Boolean backBillFlag;
    private Boolean partPayFlag;
    private Boolean partPaySchFlag;

    public PayApplyPayStatusEnum getPayStatus() {
        return payStatus;
    }

    public void setPayStatus(PayApplyPayStatusEnum payStatus) {
        this.payStatus = payStatus;
    }

    public Boolean getBackBillFlag() {
        return backBillFlag;
    }

    public void setBackBillFlag(Boolean backBillFlag) {
        this.backBillFlag = backBillFlag;
    }

    public Boolean getPartPayFlag() {
        return partPayFlag;
    }

    public void setPartPayFlag(Boolean partPayFlag) {
        this.partPayFlag = partPayFlag;
    }

    public Boolean getPartPaySchFlag() {
        return partPaySchFlag;
    }

    public void setPartPaySchFlag(Boolean partPaySchFlag) {
        this.partPaySchFlag = partPaySchFlag;
    }
}
