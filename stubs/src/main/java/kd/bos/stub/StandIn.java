// Stands in for the host platform: the one reset of the whole stand-in; each stub part registers its own clearing.
package kd.bos.stub;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandIn {

    private static final List<Runnable> RESETS = new CopyOnWriteArrayList<>();

    private StandIn() {
    }

    public static void onReset(Runnable clearing) {
        RESETS.add(clearing);
    }

    public static void reset() {
        for (Runnable clearing : RESETS) {
            clearing.run();
        }
    }
}
