/*
 * Serializable parameter for one write-back run: the operation key, the id of the refund document
 * being written back, and a list of PayRefundEntryInfo rows that sum the refund amounts per linked
 * payment detail.
 */
package kd.fi.cas.business.writeback.ar.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RefundAndRenoteOrCancelParam implements Serializable {

    /**
     * 业务操作，退款，退额，业务操作取消退款，退额
     */
    private String operateKey;

    /**
     * 本次反写的付款申请退款单id
     */
    private Long recId;

    /**
     * 关联的付款申请单以及按分录汇总的退款金额
     */
    private List<PayRefundEntryInfo> payInfos = new ArrayList<>(1);

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public List<PayRefundEntryInfo> getPayInfos() {
        return payInfos;
    }

    /**
     * Replaces the default empty list outright, so passing null makes getPayInfos return null
     * instead of an empty list.
     */
    public void setPayInfos(List<PayRefundEntryInfo> payInfos) {
        this.payInfos = payInfos;
    }

    public Long getRecId() {
        return recId;
    }

    public void setRecId(Long recId) {
        this.recId = recId;
    }
}
