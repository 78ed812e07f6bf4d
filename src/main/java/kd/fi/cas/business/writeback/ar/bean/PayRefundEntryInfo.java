/*
 * Serializable holder for one refund row's link to a payment application: the application id, the
 * id of the linked payment detail row, and the refund amount stored on that row. The full
 * constructor sets all three at once. The no-argument constructor leaves every field null until
 * the setters run.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.math.BigDecimal;

public class PayRefundEntryInfo implements Serializable {

    /**
     * 退款关联的付款申请单id
     */
    private Long payId;
    /**
     * 退款关联的付款申请单退款单退款明细关联的付款明细id
     */
    private Long entryId;
    /**
     * 退款关联的付款申请单退款单退款明细存储的退款金额
     */
    private BigDecimal entryRefundAmt;

    public PayRefundEntryInfo(Long payId, Long entryId, BigDecimal entryRefundAmt) {
        this.payId = payId;
        this.entryId = entryId;
        this.entryRefundAmt = entryRefundAmt;
    }

    public PayRefundEntryInfo() {
    }

    public Long getPayId() {
        return payId;
    }

    public void setPayId(Long payId) {
        this.payId = payId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getEntryRefundAmt() {
        return entryRefundAmt;
    }

    public void setEntryRefundAmt(BigDecimal entryRefundAmt) {
        this.entryRefundAmt = entryRefundAmt;
    }
}
