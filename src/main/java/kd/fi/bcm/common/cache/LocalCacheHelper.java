/*
 * Keeps one process-wide LocalCache created at class load; put stores entries into it under the
 * given key.
 */
package kd.fi.bcm.common.cache;

/**
 * 进程内的本地缓存
 */
public class LocalCacheHelper {

    private static final ICache CACHE = new GlobalCacheServiceHelper.LocalCache();

    private LocalCacheHelper() {
    }

    public static void put(String key, Object value) {
        CACHE.put(key, value);
    }
}
