/*
 * In-process application caches: two LocalCache maps, one common and one for dimension members,
 * reached through static helpers. replaceCache sends a put to either map or to one of the
 * factory's caches, chosen by cache type. Loading goes through getOrLoad, which computes a missing
 * value and keeps it; invalidation removes a key and every key that extends it with an underscore.
 */
package kd.fi.bcm.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 全局缓存入口：公共缓存与维度成员缓存(进程内)
 */
public class GlobalCacheServiceHelper {

    private static final ICache COMMON_CACHE = new LocalCache();
    private static final ICache DIM_MEMBER_CACHE = new LocalCache();

    private GlobalCacheServiceHelper() {
    }

    public static ICache getCommonCache() {
        return COMMON_CACHE;
    }

    public static ICache getDimMemberCache() {
        return DIM_MEMBER_CACHE;
    }

    public static Object getOrLoadFromCommonCache(String key, Supplier<?> loader) {
        return COMMON_CACHE.getOrLoad(key, loader);
    }

    /**
     * 公共缓存中按固定键取值，没有时加载并放入
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOrLoadNodeFixKey(String key, Supplier<T> loader) {
        // Unchecked cast: a caller asking for a type other than the one the loader stored under
        // that key gets a ClassCastException where the value is used.
        return (T) COMMON_CACHE.getOrLoad(key, loader);
    }

    /**
     * 体系下维度成员缓存的键
     */
    public static String packAboutDimCacheKey(String modelNum, String entityName) {
        // Example: model M1 and entity E give "M1|E".
        return modelNum + "|" + entityName;
    }

    /**
     * 用新值替换某类缓存中的键
     */
    public static void replaceCache(CacheTypeEnum type, String key, Object value) {
        ICache cache;
        switch (type) {
            case DimMemberCache:
                cache = DIM_MEMBER_CACHE;
                break;
            case TemporaryCache:
                cache = CacheGenFactory.getTemporaryCache();
                break;
            case TemplateModelReadCache:
                cache = CacheGenFactory.getTemplateModelReadCache();
                break;
            case TemplateAlternateFloatCache:
                cache = CacheGenFactory.getTemplateAlternateFloatCache();
                break;
            case BizStatusCache:
                cache = CacheGenFactory.getBizStatusCache();
                break;
            // Any other cache type writes to the common cache.
            default:
                cache = COMMON_CACHE;
        }
        cache.put(key, value);
    }


    /**
     * 公共缓存中去掉该键及其按体系分的键(键_体系id)
     */
    public static void invalidateCacheByKey(String key) {
        COMMON_CACHE.invalidateByKey(key);
        // Removes the exact key, then every key that begins with the key plus "_"; for "k" this
        // drops "k_1001" and any other "k_" key as well.
        COMMON_CACHE.invalidateStartsWithKey(key + "_");
    }

    /** 进程内缓存（CacheGenFactory 的各类缓存也用它） */
    public static class LocalCache implements ICache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        @Override
        public Object getIfPresent(String key) {
            return map.get(key);
        }

        @Override
        public Object getOrLoad(String key, Supplier<?> loader) {
            // A null result is not stored, so a loader that returns null runs again on every call.
            Object value = map.get(key);
            if (value == null) {
                value = loader.get();
                if (value != null) {
                    // When two threads load at once, the first value stored wins and both callers
                    // return it.
                    Object old = map.putIfAbsent(key, value);
                    if (old != null) {
                        value = old;
                    }
                }
            }
            return value;
        }

        @Override
        public void put(String key, Object value) {
            map.put(key, value);
        }

        @Override
        public void invalidateByKey(String key) {
            map.remove(key);
        }

        @Override
        public void invalidateStartsWithKey(String prefix) {
            map.keySet().removeIf(k -> k.startsWith(prefix));
        }
    }
}
