// Stands in for the host platform: the distributed-transaction session. begin opens a session on
// the calling thread; register runs the registered service of the session at once (method
// "execute" with the registered parameter, through DispatchServiceHelper), on another thread when
// the session is asynchronous. A failing asynchronous branch is logged, not thrown to the caller.
// Sessions are recorded.
package kd.bos.kdtx.sdk.session.ec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.DBRoute;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.stub.StandIn;
import kd.bos.threads.ThreadPools;

public class ECGlobalSession {

    /** Stand-in only: one recorded session. */
    public static final class Session {
        private final String name;
        private String businessType;
        private List<String> businessInfo;
        private boolean async;

        Session(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getBusinessType() {
            return businessType;
        }

        public List<String> getBusinessInfo() {
            return businessInfo;
        }

        public boolean isAsync() {
            return async;
        }
    }

    private static final Logger LOG = Logger.getLogger(ECGlobalSession.class.getName());
    private static final List<Session> SESSIONS = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<Session> CURRENT = new ThreadLocal<>();

    static {
        StandIn.onReset(SESSIONS::clear);
    }

    public static void begin(String name, DBRoute route, boolean requiresNew) {
        Session session = new Session(name);
        CURRENT.set(session);
        SESSIONS.add(session);
    }

    public static void setBusinessType(String businessType) {
        current().businessType = businessType;
    }

    public static void setBusinessInfo(List<String> businessInfo) {
        current().businessInfo = businessInfo == null ? null : new ArrayList<>(businessInfo);
    }

    public static void setAsync(boolean async) {
        current().async = async;
    }

    public static void register(String cloud, String app, String service, Object param, String bizKey, String ext) {
        Session session = current();
        if (!session.async) {
            DispatchServiceHelper.invokeBizService(cloud, app, service, "execute", param);
            return;
        }
        ThreadPools.executeOnceIncludeRequestContext(session.name, () -> {
            try {
                DispatchServiceHelper.invokeBizService(cloud, app, service, "execute", param);
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "async branch " + cloud + "." + app + "." + service + " failed", e);
            }
        });
    }

    /** Stand-in only: the sessions begun so far, oldest first. */
    public static List<Session> getSessions() {
        return new ArrayList<>(SESSIONS);
    }

    private static Session current() {
        Session session = CURRENT.get();
        if (session == null) {
            throw new IllegalStateException("ECGlobalSession.begin was not called");
        }
        return session;
    }
}
