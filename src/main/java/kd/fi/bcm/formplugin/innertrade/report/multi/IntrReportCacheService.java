/*
 * Keeps an IntrReportTabManager in the page cache as a serialized big object under one fixed key,
 * so it can be restored later from the same page cache.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 报表缓存管理
 *
 */
public class IntrReportCacheService {
	private IPageCache cache;
	// TabManager 表页管理记录信息
	private final static String KEY_TAB_MANAGER = "INTR_KEY_TAB_MANAGER";

	public IntrReportCacheService(IPageCache cache) {
		this.cache = cache;
	}

	public void cacheReportTabInfoManager(IntrReportTabManager manager) {
		this.cache.putBigObject(KEY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
	}

	/**
	 * Returns null when nothing has been stored under the key yet, so callers must handle a
	 * missing manager.
	 */
	public IntrReportTabManager getReportTabInfoManager() {
		String serial = this.cache.getBigObject(KEY_TAB_MANAGER);
		if (StringUtils.isNotEmpty(serial)) {
			return (IntrReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
		}
		return null;
	}
}
