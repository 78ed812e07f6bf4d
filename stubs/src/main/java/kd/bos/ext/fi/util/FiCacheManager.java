// Stands in for the host platform: the finance apps' shared cache, one distributed sessionless region.
package kd.bos.ext.fi.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class FiCacheManager {

    private static final String REGION = "fi_cache";

    public static void put(String key, Object value, int timeoutSeconds) {
        getSessionlessCacheInstance().put(key, value, timeoutSeconds);
    }

    /** The cached value when it is of the given type, else null. */
    public static Object get(String key, Class<?> type) {
        Object value = getSessionlessCacheInstance().get(key);
        return type.isInstance(value) ? value : null;
    }

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
