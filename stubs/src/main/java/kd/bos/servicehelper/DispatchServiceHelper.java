// Stands in for the host platform: micro-service calls between apps. A call to one of the module's
// own services (listed in its module-services.properties) reaches that class; a call to another
// app is recorded and answered with null (the other app is not here).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.stub.StandIn;

public class DispatchServiceHelper {

    /** Stand-in only: one recorded call to another app. */
    public static final class Call {
        private final String app;
        private final String service;
        private final String method;
        private final Object[] params;

        Call(String app, String service, String method, Object[] params) {
            this.app = app;
            this.service = service;
            this.method = method;
            this.params = params;
        }

        public String getApp() {
            return app;
        }

        public String getService() {
            return service;
        }

        public String getMethod() {
            return method;
        }

        public Object[] getParams() {
            return params;
        }
    }

    private static final String MODULE_SERVICES = "module-services.properties";
    private static final List<Call> CALLS = new CopyOnWriteArrayList<>();
    private static volatile Properties moduleServices;

    static {
        StandIn.onReset(CALLS::clear);
    }

    public static Object invokeBizService(String cloud, String app, String service, String method, Object... params) {
        String key = cloud + "." + app + "." + service;
        String className = loadModuleServices().getProperty(key);
        if (className != null) {
            return invokeOwn(className, method, params);
        }
        CALLS.add(new Call(app, service, method, params));
        return null;
    }

    /** Stand-in only: the calls made to other apps so far, oldest first. */
    public static List<Call> getCalls() {
        return new ArrayList<>(CALLS);
    }

    private static Object invokeOwn(String className, String methodName, Object[] params) {
        Object[] args = params == null ? new Object[0] : params;
        try {
            Class<?> serviceClass = Class.forName(className);
            for (Method method : serviceClass.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                    return method.invoke(serviceClass.newInstance(), args);
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " with " + args.length + " arguments on " + className);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Properties loadModuleServices() {
        if (moduleServices == null) {
            Properties props = new Properties();
            try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream(MODULE_SERVICES)) {
                if (in != null) {
                    props.load(in);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            moduleServices = props;
        }
        return moduleServices;
    }
}
