/*
 * Wraps a page cache. The query tab manager is stored serialized under one fixed key, and other
 * string entries pass straight through to the cache.
 */
package kd.fi.bcm.formplugin.dataquery;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 查询界面的页面缓存：结果页签管理及查询界面自己的缓存值
 */
public class QueryDataTabMangerCache {

    private static final String KEY_TAB_MANAGER = "queryDataTabManger";

    private final IPageCache pageCache;

    public QueryDataTabMangerCache(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public QueryDataTabManger getQueryDataTabManger() {
        String text = pageCache.get(KEY_TAB_MANAGER);
        // Null when nothing has been cached yet; MainQueryPlugin then creates a new manager.
        return text == null ? null : (QueryDataTabManger) ObjectSerialUtil.deSerializedBytes(text);
    }

    public void cacheQueryDataTabManger(QueryDataTabManger manager) {
        // Overwrites the previous copy; readers receive a new deserialized object each time.
        pageCache.put(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
    }

    public String get(String key) {
        return pageCache.get(key);
    }

    public void put(String key, String value) {
        pageCache.put(key, value);
    }
}
