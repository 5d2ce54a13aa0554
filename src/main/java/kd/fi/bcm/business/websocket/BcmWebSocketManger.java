/*
 * Process-wide registry of page push connections, held in a concurrent map keyed by the identifier
 * that buildWSIdentifytype joins with "#". Registering the same identifier again replaces the
 * older connection.
 */
package kd.fi.bcm.business.websocket;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 页面的推送连接：按“表单#账套#租户#用户#页面”标识登记页面的连接，推送时找到接收的页面
 */
public class BcmWebSocketManger {

	private static final Map<String, Object> CONNECTIONS = new ConcurrentHashMap<>();

	private BcmWebSocketManger() {
	}

	public static String buildWSIdentifytype(String formId, String accountId, String tenantId, String userId, String pageId) {
		return String.join("#", formId, accountId, tenantId, userId, pageId);
	}

	/** 登记页面的连接 */
	public static void register(String identify, Object connection) {
		CONNECTIONS.put(identify, connection);
	}

	public static void unregister(String identify) {
		CONNECTIONS.remove(identify);
	}

	/** 页面的连接是否还在 */
	public static boolean isWSAlive(String identify) {
		return CONNECTIONS.containsKey(identify);
	}

	/** 页面 pageId 的连接（任一表单、用户），没有时为 null */
	public static Object getConnectionByPageId(String pageId) {
		// Matches any key ending in "#" plus the page id and returns the first one it meets. If
		// several forms or users share that page id, which connection comes back is not fixed.
		for (Map.Entry<String, Object> entry : CONNECTIONS.entrySet()) {
			if (entry.getKey().endsWith("#" + pageId)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
