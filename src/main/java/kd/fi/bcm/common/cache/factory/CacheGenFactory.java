package kd.fi.bcm.common.cache.factory;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 按类型取进程内应用缓存；公共缓存与维度成员缓存即 GlobalCacheServiceHelper 的两个缓存
 */
public class CacheGenFactory {

    private static final Map<CacheTypeEnum, ICache> CACHES = new EnumMap<>(CacheTypeEnum.class);

    static {
        CACHES.put(CacheTypeEnum.TemporaryCache, new MapCache());
        CACHES.put(CacheTypeEnum.TemplateModelReadCache, new MapCache());
        CACHES.put(CacheTypeEnum.TemplateAlternateFloatCache, new MapCache());
        CACHES.put(CacheTypeEnum.BizStatusCache, new MapCache());
    }

    private CacheGenFactory() {
    }

    public static ICache getCommonCache() {
        return GlobalCacheServiceHelper.getCommonCache();
    }

    public static ICache getDimMemberCacheCache() {
        return GlobalCacheServiceHelper.getDimMemberCache();
    }

    public static ICache getTemporaryCache() {
        return CACHES.get(CacheTypeEnum.TemporaryCache);
    }

    public static ICache getTemplateModelReadCache() {
        return CACHES.get(CacheTypeEnum.TemplateModelReadCache);
    }

    public static ICache getTemplateAlternateFloatCache() {
        return CACHES.get(CacheTypeEnum.TemplateAlternateFloatCache);
    }

    public static ICache getBizStatusCache() {
        return CACHES.get(CacheTypeEnum.BizStatusCache);
    }

    private static class MapCache implements ICache {
        private final Map<String, Object> map = new ConcurrentHashMap<>();

        @Override
        public Object getIfPresent(String key) {
            return map.get(key);
        }

        @Override
        public Object getOrLoad(String key, Supplier<?> loader) {
            Object value = map.get(key);
            if (value == null && (value = loader.get()) != null) {
                map.put(key, value);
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
