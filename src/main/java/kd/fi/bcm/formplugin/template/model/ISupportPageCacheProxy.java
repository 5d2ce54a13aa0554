/*
 * Lets a plugin hold page-cache writes in a proxy and flush them into the page cache with
 * pushCache.
 */
package kd.fi.bcm.formplugin.template.model;

import kd.bos.form.IPageCache;

/**
 * 支持页面缓存代理的插件：缓存写入先记在代理中，pushCache 时一次写入页面缓存
 */
public interface ISupportPageCacheProxy {

	IPageCache getPageCache();

	/**
	 * 把代理中的写入推送到页面缓存
	 */
	void pushCache();

	/**
	 * 是否开启缓存代理
	 */
	boolean isOpenPageCacheProxy();
}
