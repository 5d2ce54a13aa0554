/*
 * Keeps the current user's data-permission ids for one entity in the page cache under "permclass_"
 * plus the entity number, stored as a serialized map from permission-type index to id list.
 * cacheNewPermission always refetches and overwrites the entry, cachePermission fills it only when
 * the key is absent, and removePermissionCache drops it. The getPermissionMap overloads read and
 * deserialize the stored map, while getPermClassIds bypasses the cache and queries afresh.
 */
package kd.fi.bcm.business.permission.permclass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.ArrayListMultimap;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.fi.bcm.common.enums.Permission;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 页面缓存中的权限类结果（键为 permclass_ 加实体编码）
 */
public class PermClassCache {

    private static final String PREFIX = "permclass_";

    private PermClassCache() {
    }

    public static void removePermissionCache(IPageCache pageCache, String entityNumber) {
        pageCache.remove(PREFIX + entityNumber);
    }

    /**
     * 重新取当前用户对实体数据的权限（权限类型 -> 数据 id）放入页面缓存
     */
    public static void cacheNewPermission(IPageCache pageCache, String entityNumber, String modelId) {
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityNumber, modelId,
                String.valueOf(RequestContext.get().getCurrUserId()));
        // The multimap is copied into a plain HashMap of ArrayLists, the shape that the readers
        // deserialize back as Map<String, List<Long>>.
        HashMap<String, ArrayList<Long>> cache = new HashMap<>(4);
        for (String type : map.keySet()) {
            cache.put(type, new ArrayList<>(map.get(type)));
        }
        // An existing entry under the same key is replaced.
        pageCache.put(PREFIX + entityNumber, ObjectSerialUtil.toByteSerialized(cache));
    }

    /** 页面缓存中没有该实体的权限时取一次放入(见 cacheNewPermission) */
    public static void cachePermission(IPageCache pageCache, String entityNumber, String modelId) {
        // This is a presence check only, so an old entry stays until removePermissionCache or
        // cacheNewPermission replaces it.
        if (pageCache.get(PREFIX + entityNumber) == null) {
            cacheNewPermission(pageCache, entityNumber, modelId);
        }
    }

    /**
     * 页面缓存中某权限类型的数据 id，没有缓存时为空
     */
    public static List<Long> getPermissionMap(IPageCache pageCache, String entityNumber, Permission.DataTypeEnum type) {
        String value = pageCache.get(PREFIX + entityNumber);
        // A null or empty value gives an empty list, never null.
        if (value == null || value.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<String, List<Long>> cache = ObjectSerialUtil.deSerializedBytes(value);
        // The lookup uses the type's index, matching the string keys written by
        // cacheNewPermission; a type with no ids gives an empty list.
        List<Long> ids = cache.get(type.getIndex());
        return ids == null ? new ArrayList<>(0) : ids;
    }

    /**
     * 页面缓存中模板目录(bcm_templatecatalog，底稿模板列表为 bcm_papertemplatecatalog)某权限类型(索引)的目录 id，没有缓存时为空
     */
    public static List<Long> getPermissionMap(IPageCache pageCache, String typeIndex) {
        String value = pageCache.get(PREFIX + "bcm_templatecatalog");
        // The paper catalog entry is read only when the template catalog entry is absent; an empty
        // template catalog entry is not skipped and yields an empty list.
        if (value == null) {
            value = pageCache.get(PREFIX + "bcm_papertemplatecatalog");
        }
        if (value == null || value.isEmpty()) {
            return new ArrayList<>(0);
        }
        Map<String, List<Long>> cache = ObjectSerialUtil.deSerializedBytes(value);
        List<Long> ids = cache.get(typeIndex);
        return ids == null ? new ArrayList<>(0) : ids;
    }

    /**
     * 当前用户对实体数据的权限为给定类型之一的数据 id
     */
    public static Set<Long> getPermClassIds(long modelId, String entityNumber, Permission.DataTypeEnum... types) {
        // Each call queries anew for the current user instead of reading the page cache.
        ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap(entityNumber, String.valueOf(modelId),
                String.valueOf(RequestContext.get().getCurrUserId()));
        Set<Long> ids = new HashSet<>(16);
        for (Permission.DataTypeEnum type : types) {
            // Ids of all given types are merged, with duplicates collapsing in the set; passing no
            // types gives an empty set.
            ids.addAll(map.get(type.getIndex()));
        }
        return ids;
    }
}
