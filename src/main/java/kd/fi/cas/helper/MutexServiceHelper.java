package kd.fi.cas.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mutex.DataMutex;

/**
 * Batch locking through the host mutex service.
 */
public class MutexServiceHelper {

    /**
     * Takes each lock; key to whether it was taken.
     */
    public static Map<String, Boolean> batchRequest(List<String> keys, String appId, String opKey) {
        // Each key gets its own entry, and a key listed twice keeps only the last answer. Locks
        // already taken stay held when a later key fails, until they are released.
        Map<String, Boolean> result = new HashMap<>(keys.size());
        for (String key : keys) {
            result.put(key, DataMutex.require(key, appId, opKey));
        }
        return result;
    }

    /**
     * Gives each lock back; key to whether it was held.
     */
    public static Map<String, Boolean> batchRelease(List<String> keys, String appId, String opKey) {
        // An empty key list gives an empty map. A duplicate key keeps only the last release's
        // answer.
        Map<String, Boolean> result = new HashMap<>(keys.size());
        for (String key : keys) {
            result.put(key, DataMutex.release(key, appId, opKey));
        }
        return result;
    }
}
