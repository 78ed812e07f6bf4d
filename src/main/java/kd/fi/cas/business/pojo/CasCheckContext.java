/*
 * A mutable holder passed to a closing-check item. It has three fields with plain getters and
 * setters and no checks or defaults, so an unset org, period or message reads as null.
 */
package kd.fi.cas.business.pojo;

/**
 * 结账检查项的校验上下文：组织、期间，以及取不到检查结果时的提示语。
 */
public class CasCheckContext {

    private Long orgId;

    private Long periodId;

    private String errorMsg;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
