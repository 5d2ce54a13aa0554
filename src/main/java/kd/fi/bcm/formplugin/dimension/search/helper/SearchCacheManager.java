/*
 * Keeps one static Guava cache of search objects that all instances share. It holds at most 200
 * entries and drops each one after 30 minutes without access.
 */
package kd.fi.bcm.formplugin.dimension.search.helper;

import java.util.concurrent.TimeUnit;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;

/**
 * 成员搜索对象的缓存：同一搜索条件(体系+搜索文本+维度+方案)复用一个搜索对象，上一个/下一个从上次位置继续
 */
public class SearchCacheManager {

    /**
     * Because the cache is static, clearing it through any instance clears it for all of them.
     */
    private static final Cache<String, DimensionMemberSearch> DIMENSION_MEMBER_SEARCH = CacheBuilder.newBuilder()
            .maximumSize(200).expireAfterAccess(30, TimeUnit.MINUTES).build();

    public Cache<String, DimensionMemberSearch> getDimensionMemberSearch() {
        return DIMENSION_MEMBER_SEARCH;
    }

    public void clearDimensionMemberSearch() {
        DIMENSION_MEMBER_SEARCH.invalidateAll();
    }
}
