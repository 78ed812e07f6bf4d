// Stands in for the host platform: the context the close-period check executor hands to a check-item plug-in.
package kd.sdk.fi.fcm.extpoint.checkitem;

public class CheckContext {

    private Long orgId;
    private Long periodId;

    public CheckContext(Long orgId, Long periodId) {
        this.orgId = orgId;
        this.periodId = periodId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }
}
