// Stand-in for the platform's PageCache (kd.bos.mvc.cache): the String cache of a page, shared by page id within the process.
package kd.bos.mvc.cache;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class PageCache implements IPageCache {
    private static final Map<String, Map<String, String>> PAGES = new ConcurrentHashMap<>();
    private final String pageId;
    private final Map<String, String> values;

    public PageCache(String pageId) {
        this.pageId = pageId;
        this.values = PAGES.computeIfAbsent(pageId, k -> Collections.synchronizedMap(new LinkedHashMap<>()));
    }

    @Override
    public String get(String key) {
        return values.get(key);
    }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    @Override
    public void put(Map<String, String> map) {
        map.forEach(this::put);
    }

    @Override
    public void remove(String key) {
        values.remove(key);
    }

    @Override
    public void putBigObject(String key, String value) {
        put(key, value);
    }

    @Override
    public String getBigObject(String key) {
        return get(key);
    }

    @Override
    public void removeBigObject(String key) {
        remove(key);
    }

    /** Drops the cache of a closed page. */
    public static void release(String pageId) {
        PAGES.remove(pageId);
    }
}
