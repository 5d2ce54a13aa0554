/*
 * Wraps a page cache so that gets, puts and removes made during a request stay in memory until
 * pushCache writes them through. Big-object calls bypass this buffer and go straight to the
 * wrapped cache. Counts of reads, writes and pushes can be reported as JSON.
 */
package kd.fi.bcm.formplugin.template.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IPageCache;

/**
 * 页面缓存代理（作为界面服务注册，同一界面的插件共用）
 */
public interface IPageCacheProxy {

	/**
	 * 缓冲写入的页面缓存：读先查缓冲，写与删除先记在缓冲中，pushCache 时写入原缓存
	 */
	class PageCacheProxy implements IPageCacheProxy {

		private final IPageCache original;
		private final Map<String, String> puts = new HashMap<>();
		private final Set<String> removes = new HashSet<>();
		private int reads;
		private int writes;
		private int pushes;

		private final IPageCache proxy = new IPageCache() {

			@Override
			public String get(String key) {
				reads++;
				// A pending remove hides any value held in the wrapped cache. Otherwise a pending
				// put wins over the wrapped cache.
				if (removes.contains(key)) {
					return null;
				}
				return puts.containsKey(key) ? puts.get(key) : original.get(key);
			}

			@Override
			public void put(String key, String value) {
				writes++;
				// A put cancels a pending remove for the same key, and remove does the reverse. A
				// key is never in both sets, so the last call on a key decides what pushCache
				// writes.
				removes.remove(key);
				puts.put(key, value);
			}

			@Override
			public void put(Map<String, String> values) {
				values.forEach(this::put);
			}

			@Override
			public void remove(String key) {
				writes++;
				puts.remove(key);
				removes.add(key);
			}

			@Override
			public void putBigObject(String key, String value) {
				original.putBigObject(key, value);
			}

			@Override
			public String getBigObject(String key) {
				return original.getBigObject(key);
			}

			@Override
			public void removeBigObject(String key) {
				original.removeBigObject(key);
			}
		};

		public PageCacheProxy(IPageCache original) {
			this.original = original;
		}

		public IPageCache getProxy() {
			return proxy;
		}

		public IPageCache getOriginalPageCache() {
			return original;
		}

		public void pushCache() {
			pushes++;
			// Removes are applied first, then all puts in one batch call. Because no key is in
			// both sets, this order cannot drop a write.
			removes.forEach(original::remove);
			if (!puts.isEmpty()) {
				// A copy is passed because puts is cleared immediately afterwards.
				original.put(new HashMap<>(puts));
			}
			puts.clear();
			removes.clear();
		}

		/**
		 * 读写与推送次数
		 */
		public String toJsonMonitor() {
			JSONObject json = new JSONObject();
			json.put("reads", reads);
			json.put("writes", writes);
			json.put("pushes", pushes);
			return json.toJSONString();
		}
	}
}
