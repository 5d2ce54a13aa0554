/*
 * Wraps the platform's common cache and prefixes every key, so the whole set and per-model groups
 * can be invalidated by key prefix. Expiry times are kept in a local map beside the cache. They
 * are checked only when get reads a key, and an expired entry is removed at that point.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 应用级缓存（进程内公共缓存，键加前缀 bcm_appcache_）
 */
public class AppCacheServiceHelper {

	private static final String PREFIX = "bcm_appcache_";

	/** 带有效期的键 -> 过期时刻（毫秒） */
	private static final java.util.Map<String, Long> EXPIRES = new java.util.concurrent.ConcurrentHashMap<>();

	public static Object get(String key) {
		Long expire = EXPIRES.get(key);
		if (expire != null && expire < System.currentTimeMillis()) {
			remove(key);
			return null;
		}
		return GlobalCacheServiceHelper.getCommonCache().getIfPresent(PREFIX + key);
	}

	public static void put(String key, Object value) {
		// A put without a timeout drops any earlier expiry, so the entry stays until it is removed
		// or cleared.
		EXPIRES.remove(key);
		GlobalCacheServiceHelper.getCommonCache().put(PREFIX + key, value);
	}

	/** 放入缓存，timeoutSeconds 秒后过期 */
	public static void put(String key, Object value, int timeoutSeconds) {
		GlobalCacheServiceHelper.getCommonCache().put(PREFIX + key, value);
		// E.g. a timeout of 30 stores the current time plus 30000 ms; a negative timeout makes the
		// next get treat the entry as expired.
		EXPIRES.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
	}

	/** 取缓存值并按类型转换，没有或类型不符时为null */
	public static <T> T get(String key, Class<T> type) {
		Object value = get(key);
		return type.isInstance(value) ? type.cast(value) : null;
	}

	public static void remove(String key) {
		EXPIRES.remove(key);
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey(PREFIX + key);
	}

	/** 清空全部应用缓存 */
	public static void clear() {
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(PREFIX);
	}

	/** 清除体系的模板分配缓存（键以 templatedispense_体系编码 开头） */
	public static void removeTemplateDispenseCache(String modelNumber) {
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(PREFIX + "templatedispense_" + modelNumber);
	}

	/** 清除体系的度量缓存（键以 measure_体系编码 开头） */
	public static void clearMeasureCache(String modelNumber) {
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(PREFIX + "measure_" + modelNumber);
	}
}
