/*
 * Default methods let both task instance pages write the current activity id and the serialized
 * tab manager under fixed page-cache keys.
 */
package kd.fi.bcm.formplugin.taskmanage;

import kd.bos.form.IPageCache;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 新建与查看任务实例的页面共用：当前报表活动与报表活动页签信息记在页面缓存，供模板分配子页面读取
 */
public interface TaskRecordCreateBase {

    String KEY_CURRENT_ACTIVITY_ID = "KEY_CURRENT_ACTIVITY_ID";

    String KEY_TASK_ACTIVITY_TAB_MANAGER = "KEY_TASK_ACTIVITY_TAB_MANAGER";

    default void setCurrentActivityId(IPageCache pageCache, String activityId) {
        // A null id removes the key instead of storing it, so readers find no current activity
        // rather than an old one.
        if (activityId == null) {
            pageCache.remove(KEY_CURRENT_ACTIVITY_ID);
        } else {
            pageCache.put(KEY_CURRENT_ACTIVITY_ID, activityId);
        }
    }

    default void cacheTaskActivityTabManager(IPageCache pageCache, TaskActivityTabManager taskActivityTabManager) {
        // The whole manager is byte-serialized, so every TaskActivityTabInfo it holds must stay
        // Serializable.
        pageCache.put(KEY_TASK_ACTIVITY_TAB_MANAGER, ObjectSerialUtil.toByteSerialized(taskActivityTabManager));
    }
}
