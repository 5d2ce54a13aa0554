/*
 * Stores the last update time of each cache key in a concurrent map. On each update it also drops
 * the dimension-member cache entries whose keys start with that key.
 */
package kd.fi.bcm.common.cache.localcache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 本地缓存同步：记录每个缓存键的更新时间，更新时清除以该键开头的维度成员缓存
 */
public class SyncCacheUtil {

    private static final Map<String, Long> UPDATE_TIMES = new ConcurrentHashMap<>();

    private SyncCacheUtil() {
    }

    public static void updateAppCacheTime(String key) {
        UPDATE_TIMES.put(key, System.currentTimeMillis());
        // The match is a plain prefix: updating "1_2" also clears entries keyed "1_20…", since
        // nothing marks where the key ends.
        GlobalCacheServiceHelper.getDimMemberCache().invalidateStartsWithKey(key);
    }

    /**
     * 键的最后更新时间，未更新过为0
     */
    public static long getAppCacheTime(String key) {
        return UPDATE_TIMES.getOrDefault(key, 0L);
    }
    /**
     * 成员缓存是否按成员增量同步：本程序的维度成员缓存都按体系、维度的键同步
     */
    public static boolean isIncrementCache(String entityName) {
        // Returns true for every entity name.
        return true;
    }

    /**
     * 成员有增删：同步体系、维度的成员缓存（键：体系id_维度id）
     */
    public static void saveMemberCache(long modelId, Long dimensionId, java.util.Set<Long> memberIds) {
        // The key depends only on the two ids: model 5 and dimension 7 give "5_7", and a null
        // dimension gives "5_null".
        updateAppCacheTime(modelId + "_" + dimensionId);
    }
}
