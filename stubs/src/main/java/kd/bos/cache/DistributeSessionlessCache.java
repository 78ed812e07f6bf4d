// Stands in for the host platform: a shared key-value cache (held in-process here).
package kd.bos.cache;

public interface DistributeSessionlessCache {

    boolean contains(String key);

    Object get(String key);

    void put(String key, Object value);

    void put(String key, Object value, int timeoutSeconds);

    void remove(String key);
}
