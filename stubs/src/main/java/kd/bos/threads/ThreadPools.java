// Stands in for the host platform: thread pools. The task runs on a new thread that carries the
// caller's request context; the caller waits for it, so its effects are visible on return. A task
// failure is logged, never thrown to the caller.
package kd.bos.threads;

import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final Logger LOG = Logger.getLogger(ThreadPools.class.getName());

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.log(Level.WARNING, "task " + name + " failed", e);
            }
        }, name);
        thread.start();
        try {
            // Blocks here, unlike the platform pool, which does not wait.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
