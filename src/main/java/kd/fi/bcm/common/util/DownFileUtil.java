/*
 * Records who may download a file URL: the current user, model, app, entity and permission item
 * are stored in the common global cache under a key built from the URL.
 */
package kd.fi.bcm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 文件下载授权：登记下载地址对应的用户、体系与权限项，下载时据此校验
 */
public class DownFileUtil {

	private static final String KEY_PREFIX = "bcm_downfile_";

	public static void authorizedDownLoadFileUrl(String url, long modelId, String appId, String entityNum, String permItemId) {
		Map<String, Object> auth = new HashMap<>(8);
		auth.put("userId", RequestContext.get().getCurrUserId());
		auth.put("modelId", modelId);
		auth.put("appId", appId);
		auth.put("entityNum", entityNum);
		auth.put("permItemId", permItemId);
		// The key depends only on the URL, so registering the same URL again replaces the earlier
		// entry.
		GlobalCacheServiceHelper.getCommonCache().put(KEY_PREFIX + url, auth);
	}
}
