package kd.fi.bcm.formplugin.taskmanage.helper;

import kd.bos.cache.ThreadCache;

/**
 * 从任务管理打开业务页面：打开前以 bcm_jumpfrom_ 加表单编码记下来源，被打开的页面读取
 */
public class TaskOpenMenuHelper {

    private static final String PREFIX = "bcm_jumpfrom_";

    private TaskOpenMenuHelper() {
    }

    /** 打开该表单的来源，不是从任务打开时为 null */
    public static String getJumpFrom(String formId) {
        Object from = ThreadCache.get(PREFIX + formId);
        return from == null ? null : from.toString();
    }
}
