/*
 * Extends WriteBackParam with the list of target bills and the refund amounts of their entries.
 */
package kd.fi.cas.refund;

import java.util.ArrayList;
import java.util.List;

import kd.fi.cas.base.WriteBackParam;

/**
 * 退款、退票及其取消的反写参数：关联的付款申请单及各明细的本次退款金额。
 */
public class RefundRenoteOrCancelParam extends WriteBackParam {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list, so readers never see null unless a setter passes null.
     */
    private List<RefundPayBillInfo> refundPayInfos = new ArrayList<>(1);

    public List<RefundPayBillInfo> getRefundPayInfos() {
        return refundPayInfos;
    }

    public void setRefundPayInfos(List<RefundPayBillInfo> refundPayInfos) {
        this.refundPayInfos = refundPayInfos;
    }
}
