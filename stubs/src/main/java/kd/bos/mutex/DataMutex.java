// Stands in for the host platform: the mutex (lock) service, held in-process.
package kd.bos.mutex;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.stub.StandIn;

/**
 * Named locks. A lock is held from a successful require until its release; a second require of a
 * held lock fails.
 */
public class DataMutex {

    private static final Map<String, String> LOCKS = new ConcurrentHashMap<>();

    static {
        StandIn.onReset(LOCKS::clear);
    }

    /**
     * Takes the lock of the object in the group for the operation; false if it is held already.
     */
    public static boolean require(String dataObjId, String groupId, String operationKey) {
        return LOCKS.putIfAbsent(groupId + "/" + dataObjId, operationKey) == null;
    }

    /**
     * Gives the lock back; false if it was not held.
     */
    public static boolean release(String dataObjId, String groupId, String operationKey) {
        return LOCKS.remove(groupId + "/" + dataObjId) != null;
    }
}
