/*
 * Groups the refund entries of one target bill under its id and bill type; all three are supplied
 * at construction and only read afterwards.
 */
package kd.fi.cas.refund;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 关联的目标单据（付款申请单）及其明细的退款信息。
 */
public class RefundPayBillInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long targetPk;
    private String targetBillType;
    /**
     * The empty initial list is replaced by the constructor's argument, so getEntryInfos returns
     * the caller's own list, or null if null was passed.
     */
    private List<RefundEntryInfo> entryInfos = new ArrayList<>(1);

    public RefundPayBillInfo(Long targetPk, String targetBillType, List<RefundEntryInfo> entryInfos) {
        this.targetPk = targetPk;
        this.targetBillType = targetBillType;
        this.entryInfos = entryInfos;
    }

    public Long getTargetPk() {
        return targetPk;
    }

    public String getTargetBillType() {
        return targetBillType;
    }

    public List<RefundEntryInfo> getEntryInfos() {
        return entryInfos;
    }
}
