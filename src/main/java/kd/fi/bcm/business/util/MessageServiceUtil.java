/*
 * Creates one bcm_noticemsg row per receiver with the same title, content and send time, and saves
 * them all in one call. A null or empty receiver list does nothing.
 */
package kd.fi.bcm.business.util;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 消息通知：每个接收人一条通知消息（bcm_noticemsg）
 */
public class MessageServiceUtil {

    private MessageServiceUtil() {
    }

    public static void sendMessageByNotice(String title, String content, List<Long> userIds) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        DynamicObject[] messages = new DynamicObject[userIds.size()];
        // One timestamp is taken before the loop so every message in a batch shares the same send
        // time.
        Date now = new Date();
        for (int i = 0; i < messages.length; i++) {
            DynamicObject message = BusinessDataServiceHelper.newDynamicObject("bcm_noticemsg");
            message.set("title", title);
            message.set("content", content);
            message.set("receiver", userIds.get(i));
            message.set("sendtime", now);
            messages[i] = message;
        }
        SaveServiceHelper.save(messages);
    }
}
