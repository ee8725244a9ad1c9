/*
 * Returns a new wrapper bound to the given module on each call.
 */
package kd.fi.cas.cache;

public class CacheHelper {

    /**
     * 获取模块的分布式缓存
     */
    public static DistributeCache getDistributeCache(CacheModule module) {
        return new DistributeCache(module);
    }
}
