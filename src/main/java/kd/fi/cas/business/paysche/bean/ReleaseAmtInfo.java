package kd.fi.cas.business.paysche.bean;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One release request of the pay schedule: the amount to release (same sign as the pay
 * entries), the pay bills and entries it may come from, and the schedule batch it belongs to.
 */
public class ReleaseAmtInfo {

    private BigDecimal releaseAmt;

    /**
     * The constructor replaces these empty lists with its arguments. A null argument therefore
     * makes the getter return null.
     */
    private List<Long> payBillIdList = new ArrayList<>();

    private List<Long> payEntryIdList = new ArrayList<>();

    private Long batchPayId;

    private Long payScheId;

    /**
     * The constructor does not set this field; it stays null until setBackReason is called.
     */
    private String backReason;

    public ReleaseAmtInfo(BigDecimal releaseAmt, List<Long> payBillIdList, List<Long> payEntryIdList, Long batchPayId, Long payScheId) {
        this.releaseAmt = releaseAmt;
        // The lists are kept as passed, not copied, so caller and object share them.
        this.payBillIdList = payBillIdList;
        this.payEntryIdList = payEntryIdList;
        this.batchPayId = batchPayId;
        this.payScheId = payScheId;
    }

    public BigDecimal getReleaseAmt() {
        return releaseAmt;
    }

    public List<Long> getPayBillIdList() {
        return payBillIdList;
    }

    public List<Long> getPayEntryIdList() {
        return payEntryIdList;
    }

    public Long getBatchPayId() {
        return batchPayId;
    }

    public Long getPayScheId() {
        return payScheId;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }
}
