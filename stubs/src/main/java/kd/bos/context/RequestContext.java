// Stands in for the host platform: the current request's context (user, org, trace id); the host's part sets it.
package kd.bos.context;

import java.util.UUID;

import kd.bos.stub.StandIn;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    static {
        StandIn.onReset(() -> current = new RequestContext());
    }

    private String userId = "1";
    private long orgId;
    private String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
