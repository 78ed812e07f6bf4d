/*
 * Hands out the module's distributed sessionless cache, always for the one region held in REGION,
 * from the common cache factory.
 */
package kd.fi.cas.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

/**
 * 出纳的分布式缓存（无会话）。
 */
public class FiCacheHelper {

    private static final String REGION = "fi-cas";

    public static DistributeSessionlessCache getSessionlessCacheInstance() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }
}
