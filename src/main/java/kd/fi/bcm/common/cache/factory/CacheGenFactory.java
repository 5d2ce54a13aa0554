/*
 * Hands out ICache instances by purpose. The common and dimension-member caches come from
 * GlobalCacheServiceHelper. Four others are separate LocalCache instances created once at class
 * load and held in an EnumMap. Every getter returns the same instance on each call, so entries put
 * through one getter are seen by all callers in the process.
 */
package kd.fi.bcm.common.cache.factory;

import java.util.EnumMap;
import java.util.Map;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.ICache;
import kd.fi.bcm.common.enums.CacheTypeEnum;

/**
 * 按类型取进程内应用缓存；公共缓存与维度成员缓存即 GlobalCacheServiceHelper 的两个缓存
 */
public class CacheGenFactory {

    private static final Map<CacheTypeEnum, ICache> CACHES = new EnumMap<>(CacheTypeEnum.class);

    static {
        // Each type gets its own LocalCache, so equal keys in different caches do not collide. A
        // CacheTypeEnum constant not put here would make its lookup return null.
        CACHES.put(CacheTypeEnum.TemporaryCache, new GlobalCacheServiceHelper.LocalCache());
        CACHES.put(CacheTypeEnum.TemplateModelReadCache, new GlobalCacheServiceHelper.LocalCache());
        CACHES.put(CacheTypeEnum.TemplateAlternateFloatCache, new GlobalCacheServiceHelper.LocalCache());
        CACHES.put(CacheTypeEnum.BizStatusCache, new GlobalCacheServiceHelper.LocalCache());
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
}
