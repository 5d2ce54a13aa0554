/*
 * Stores the view's application id in the thread cache under CURRENT_APP_ID; when any link in the
 * chain is null, the existing entry is left as it is.
 */
package kd.fi.bcm.common.util;

import kd.bos.cache.ThreadCache;
import kd.bos.form.IFormView;

/**
 * 线程缓存：当前请求所在应用
 */
public class ThreadCacheUtil {

	public static final String CURRENT_APP_ID = "bcm_current_appid";

	public static void putCurrentAppId(IFormView view) {
		if (view != null && view.getFormShowParameter() != null && view.getFormShowParameter().getAppId() != null) {
			ThreadCache.put(CURRENT_APP_ID, view.getFormShowParameter().getAppId());
		}
	}
}
