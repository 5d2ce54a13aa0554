/*
 * Copies report status into the matching my-task report rows (bcm_mytaskreport).
 * synchronizeTaskStatus reads the current reportstatus of the given reports from bcm_reportentity,
 * loads the tasks that point at them, and saves the new status. synchronizeTaskStatusForPK wraps
 * bare ids in new objects so the same path can be used.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 我的任务中报表任务（bcm_mytaskreport）的状态与报表状态同步
 */
public class MyTaskStatusHelper {

    private MyTaskStatusHelper() {
    }

    /** reports 只需带 id；任务状态取报表当前状态。isDelete 为 true 时任务回到未编制 */
    public static void synchronizeTaskStatus(DynamicObject[] reports, boolean isDelete) {
        // Only the id of each report is read, so callers can pass objects that hold just an id.
        Object[] ids = new Object[reports.length];
        for (int i = 0; i < reports.length; i++) {
            ids[i] = reports[i].get("id");
        }
        Map<Long, String> status = new HashMap<>(16);
        for (DynamicObject r : QueryServiceHelper.query("bcm_reportentity", "id,reportstatus",
                new QFilter[]{new QFilter("id", "in", ids)})) {
            status.put(r.getLong("id"), r.getString("reportstatus"));
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load("bcm_mytaskreport", "report,status",
                new QFilter[]{new QFilter("report", "in", ids)});
        for (DynamicObject task : tasks) {
            // On delete every task goes to "A"; otherwise a task whose report was not found in
            // bcm_reportentity also gets "A".
            task.set("status", isDelete ? "A" : status.getOrDefault(task.getLong("report"), "A"));
        }
        // Saving is skipped when no task refers to these reports.
        if (tasks.length > 0) {
            SaveServiceHelper.save(tasks);
        }
    }

    /** 按报表 id 同步（同 synchronizeTaskStatus） */
    public static void synchronizeTaskStatusForPK(Object[] reportIds, boolean isDelete) {
        DynamicObject[] reports = new DynamicObject[reportIds.length];
        for (int i = 0; i < reportIds.length; i++) {
            // The new objects carry only the id that synchronizeTaskStatus reads; they are not
            // saved.
            reports[i] = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
            reports[i].set("id", reportIds[i]);
        }
        synchronizeTaskStatus(reports, isDelete);
    }
}
