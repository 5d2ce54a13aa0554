/*
 * Static helper that writes one system message row per receiver, stamping each row with the
 * current user as sender and a shared send time.
 */
package kd.fi.bcm.business.message;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.fi.bcm.common.BCMConstant;

/**
 * 系统消息：每个接收人一条消息记录（t_bcm_sysmessage）
 */
public class MessageBcmServiceHelper {

	private MessageBcmServiceHelper() {
	}

	/** 发给各用户；url 为消息链接，可为空 */
	public static void sendSystemMessage(String title, String content, List<Long> receivers, String url) {
		// A null list sends nothing, and an empty list runs the loop zero times.
		if (receivers == null) {
			return;
		}
		// The time is taken once before the loop, so every row from one send carries the same
		// timestamp.
		Date now = new Date();
		for (Long receiver : receivers) {
			DB.update(BCMConstant.DBROUTE, "insert into t_bcm_sysmessage (ftitle, fcontent, freceiver, fsender, furl, fsendtime) values (?, ?, ?, ?, ?, ?)",
					new Object[]{title, content, receiver, RequestContext.get().getCurrUserId(), url, new java.sql.Timestamp(now.getTime())});
		}
	}
}
