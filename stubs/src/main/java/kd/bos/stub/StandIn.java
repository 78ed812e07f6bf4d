// Stands in for the host platform: the one reset of the whole stand-in; each stub part registers its own clearing.
package kd.bos.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandIn {

    private static final List<Runnable> RESETS = new CopyOnWriteArrayList<>();

    /** Core parts whose clearing must be registered even before their first use. */
    private static final String[] CORE = {
        "kd.bos.stub.EntityStore",
        "kd.bos.entity.EntityMetadataCache",
        "kd.bos.cache.CacheFactory",
        "kd.bos.context.RequestContext",
    };

    private StandIn() {
    }

    public static void onReset(Runnable clearing) {
        RESETS.add(clearing);
    }

    /** Clears the entity store, database, caches, context and every recorder that registered with onReset. */
    public static void reset() {
        for (String name : CORE) {
            try {
                Class.forName(name, true, StandIn.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (Runnable clearing : RESETS) {
            clearing.run();
        }
    }
}
