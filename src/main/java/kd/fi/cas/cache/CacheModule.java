package kd.fi.cas.cache;

/**
 * 出纳缓存模块
 */
public enum CacheModule {
    /**
     * 期末结账
     */
    periodClose
}
