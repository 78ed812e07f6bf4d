/*
 * Holds the id of one payment detail entry on the target bill and that entry's refund amount for
 * this write-back. The id is fixed at construction, while the amount can be replaced.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 目标单据一条付款明细（cas_payinfo 分录）的本次退款金额（带符号）。
 */
public class RefundEntryInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long targetEntryPk;
    private BigDecimal refundAmt;

    public RefundEntryInfo(Long targetEntryPk, BigDecimal refundAmt) {
        this.targetEntryPk = targetEntryPk;
        this.refundAmt = refundAmt;
    }

    public Long getTargetEntryPk() {
        return targetEntryPk;
    }

    public BigDecimal getRefundAmt() {
        return refundAmt;
    }

    /**
     * Replaces the signed amount; the entry id it belongs to cannot change.
     */
    public void setRefundAmt(BigDecimal refundAmt) {
        this.refundAmt = refundAmt;
    }
}
