/*
 * Maps activity types to the page a task opens and the dimensions that page can lock. Also reads a
 * form's jump-from marker from the thread cache.
 */
package kd.fi.bcm.formplugin.taskmanage.helper;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.ThreadCache;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.common.Pair;

/**
 * 从任务管理打开业务页面：打开前以 bcm_jumpfrom_ 加表单编码记下来源，被打开的页面读取
 */
public class TaskOpenMenuHelper {

    private static final String PREFIX = "bcm_jumpfrom_";

    /** 各类活动打开的业务页面：页面上可按任务锁定的维度参数及页面表单编码 */
    public static final Map<TaskActivityTypeEnum, Pair<List<String>, String>> pageF7Map;

    static {
        // Keyed by activity type, and only Report has an entry, so a lookup for any other type
        // returns null.
        Map<TaskActivityTypeEnum, Pair<List<String>, String>> map = new EnumMap<>(TaskActivityTypeEnum.class);
        map.put(TaskActivityTypeEnum.Report, Pair.onePair(Arrays.asList("Scenario", "Year", "Period", "Currency"), "bcm_report_list"));
        // The wrapper stops callers from changing the shared static map; the inner Arrays.asList
        // list still allows set but not resizing.
        pageF7Map = Collections.unmodifiableMap(map);
    }

    private TaskOpenMenuHelper() {
    }

    /** 打开该表单的来源，不是从任务打开时为 null */
    public static String getJumpFrom(String formId) {
        // The key is the prefix followed by the form id; any stored object is returned through
        // toString.
        Object from = ThreadCache.get(PREFIX + formId);
        return from == null ? null : from.toString();
    }
}
