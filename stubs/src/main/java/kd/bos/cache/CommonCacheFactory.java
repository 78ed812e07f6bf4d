// Stands in for the host platform: gives the in-process cache of a region.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommonCacheFactory {

    private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, r -> new MemCache());
    }

    /** Empties every region; the region objects stay, as code may hold one in a static field. */
    void clear() {
        regions.values().forEach(r -> ((MemCache) r).values.clear());
    }

    private static final class MemCache implements DistributeSessionlessCache {
        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        private Object live(String key) {
            Object[] v = values.get(key);
            if (v == null) {
                return null;
            }
            long expires = (Long) v[1];
            if (expires > 0 && System.currentTimeMillis() > expires) {
                values.remove(key);
                return null;
            }
            return v[0];
        }

        @Override
        public boolean contains(String key) {
            return live(key) != null;
        }

        @Override
        public Object get(String key) {
            return live(key);
        }

        @Override
        public void put(String key, Object value) {
            values.put(key, new Object[]{value, 0L});
        }

        @Override
        public void put(String key, Object value, int timeoutSeconds) {
            long expires = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            values.put(key, new Object[]{value, expires});
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }
    }
}
