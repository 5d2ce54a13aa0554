/*
 * Stores one tab manager per page cache as a serialized big object under a fixed key and reads it
 * back.
 */
package kd.fi.bcm.formplugin.report.multi;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 报表多页签的页面缓存：页签管理器按页面序列化保存
 */
public class ReportCacheService {

	private static final String KEY_TAB_MANAGER = "KEY_TAB_MANAGER";

	private final IPageCache cache;

	public ReportCacheService(IPageCache cache) {
		this.cache = cache;
	}

	public void cacheReportTabInfoManager(ReportTabManager manager) {
		// Each call replaces the previously cached manager.
		this.cache.putBigObject(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
	}

	/** 未缓存过时为 null */
	public ReportTabManager getReportTabInfoManager() {
		String serial = this.cache.getBigObject(KEY_TAB_MANAGER);
		// A null or empty cache entry yields null instead of a deserialization attempt.
		if (StringUtils.isNotEmpty(serial)) {
			return (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
		}
		return null;
	}
}
