package kd.fi.cas.cache;

import kd.bos.cache.DistributeSessionlessCache;

/**
 * Wraps the platform's distributed cache for one module. Keys pass unchanged, because the
 * platform's close checks write their results under their own keys and the report reads them back.
 */
public class DistributeCache {

    private final CacheModule module;

    private final DistributeSessionlessCache cache = new DistributeSessionlessCache();

    DistributeCache(CacheModule module) {
        this.module = module;
    }

    public String get(String key) {
        return cache.get(key);
    }

    public void put(String key, String value) {
        cache.put(key, value);
    }
}
