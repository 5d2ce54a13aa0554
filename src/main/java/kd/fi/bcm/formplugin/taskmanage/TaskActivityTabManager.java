/*
 * Keeps the tab info of a task instance's report activities, keyed by tab key. The LinkedHashMap
 * keeps tabs in the order they were first added, and TaskRecordCreateBase serializes the whole
 * manager into the page cache.
 */
package kd.fi.bcm.formplugin.taskmanage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 任务实例中各报表活动的页签信息，按页签标识（活动 id）
 */
public class TaskActivityTabManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, TaskActivityTabInfo> tabs = new LinkedHashMap<>(8);

    public TaskActivityTabInfo addActivityTabInfo(String tabKey, String actName, long actId, List<Long> templateIds, List<String> templateNumbers) {
        TaskActivityTabInfo info = new TaskActivityTabInfo(tabKey, actName, actId, templateIds, templateNumbers);
        // Adding under an existing key replaces the earlier info but keeps its original position
        // in the order.
        tabs.put(tabKey, info);
        return info;
    }

    public TaskActivityTabInfo getActivityTabInfo(String tabKey) {
        // Returns null for an unknown key.
        return tabs.get(tabKey);
    }
}
