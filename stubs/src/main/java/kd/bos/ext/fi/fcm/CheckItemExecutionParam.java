// Stands in for the host platform: what the caller asks the close-period check executor to run.
package kd.bos.ext.fi.fcm;

import java.util.List;

public class CheckItemExecutionParam {

    private final long orgId;
    private final long periodId;
    private final List<Long> checkItemIds;

    public CheckItemExecutionParam(String appId, String bizType, long orgId, long periodId, List<Long> checkItemIds, String operateId) {
        this.orgId = orgId;
        this.periodId = periodId;
        this.checkItemIds = checkItemIds;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public List<Long> getCheckItemIds() {
        return checkItemIds;
    }
}
