// Stands in for the host platform: the entry to the caches, all held in-process and cleared by StandIn.reset().
package kd.bos.cache;

import kd.bos.stub.StandIn;

public final class CacheFactory {

    private static final CommonCacheFactory COMMON = new CommonCacheFactory();

    static {
        StandIn.onReset(COMMON::clear);
    }

    private CacheFactory() {
    }

    public static CommonCacheFactory getCommonCacheFactory() {
        return COMMON;
    }
}
