/*
 * Carries one bill's write-back request: the bill id, its data entity, the source entity and a
 * parameter map, all fixed at construction. Four pay-schedule texts are set afterwards through
 * setters and are null until then.
 */
package kd.fi.cas.info;

import java.io.Serializable;
import java.util.Map;

/**
 * 批量反写任务信息：一张单据的反写请求，以及付款排期释放的参数。
 * The pay-schedule values are the operation option texts of the pay bill save (JSON of the
 * released amounts, "true", the operation key, JSON of the deleted pay-apply ids).
 */
public class WriteBackTaskInfo implements Serializable {

    /**
     * A fixed id keeps serialized tasks readable as long as the fields match.
     */
    private static final long serialVersionUID = 1L;

    private Long billId;
    private String dataEntity;
    private String sourceEntity;
    /**
     * The map is stored as given, not copied, so the caller's later changes to it show through
     * getParam.
     */
    private Map<String, Object> param;
    /**
     * The pay-schedule release text; the option text of the pay bill save, set only through its
     * setter.
     */
    private String payScheRelease;
    private String isPayScheBack;
    private String payScheOPType;
    private String delPayApplyBillIds;

    /**
     * Only the four request fields are set here; the pay-schedule fields start null.
     */
    public WriteBackTaskInfo(Long billId, String dataEntity, String sourceEntity, Map<String, Object> param) {
        this.billId = billId;
        this.dataEntity = dataEntity;
        this.sourceEntity = sourceEntity;
        this.param = param;
    }

    public Long getBillId() {
        return billId;
    }

    public String getDataEntity() {
        return dataEntity;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public String getPayScheRelease() {
        return payScheRelease;
    }

    public void setPayScheRelease(String payScheRelease) {
        this.payScheRelease = payScheRelease;
    }

    public String getIsPayScheBack() {
        return isPayScheBack;
    }

    public void setIsPayScheBack(String isPayScheBack) {
        this.isPayScheBack = isPayScheBack;
    }

    public String getPayScheOPType() {
        return payScheOPType;
    }

    public void setPayScheOPType(String payScheOPType) {
        this.payScheOPType = payScheOPType;
    }

    public String getDelPayApplyBillIds() {
        return delPayApplyBillIds;
    }

    public void setDelPayApplyBillIds(String delPayApplyBillIds) {
        this.delPayApplyBillIds = delPayApplyBillIds;
    }
}
