// Stands in for the host platform: the current request's context (user, trace id); the host's part sets it.
package kd.bos.context;

import java.util.UUID;

import kd.bos.stub.StandIn;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    static {
        StandIn.onReset(() -> current = new RequestContext());
    }

    /**
     * Always "1" in this stub, unlike the platform, where it is the signed-in user's id.
     */
    private final String userId = "1";
    private final String traceId = UUID.randomUUID().toString().replace("-", "");

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return userId;
    }

    public String getTraceId() {
        return traceId;
    }
}
