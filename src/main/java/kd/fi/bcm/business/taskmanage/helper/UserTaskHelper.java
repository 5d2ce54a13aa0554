/*
 * Loads a task instance model together with its model id and finds task template activities by id
 * through the templates that contain them. It also reads each user task's status on its current
 * activity from bcm_usertaskinfo. All methods only query; nothing is saved.
 */
package kd.fi.bcm.business.taskmanage.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.taskmanage.model.TaskRecordModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateModel;

/**
 * 用户任务（bcm_usertask：任务实例下一个组织的任务，当前活动与完成数）及其活动状态（bcm_usertaskinfo）的读取
 */
public class UserTaskHelper {

    public static final String USERTASKINFO = "bcm_usertaskinfo";

    private UserTaskHelper() {
    }

    /** 任务实例（含其模板与体系） */
    public static TaskRecordModel loadTaskRecord(long taskRecordId) {
        // The record model is built first and its model id is then set from bcm_taskrecord;
        // without that row the model id is left as built.
        TaskRecordModel model = TaskRecordModel.dynObjToTaskRecordModel(taskRecordId);
        DynamicObject record = QueryServiceHelper.queryOne(TaskRecordServiceHelper.ENTITY, "model",
                new QFilter[]{new QFilter("id", "=", taskRecordId)});
        if (record != null) {
            model.setModelId(record.getLong("model"));
        }
        return model;
    }

    /** 任务模板的活动：活动 id -> 活动（含其报表），不存在的活动不在结果中 */
    public static Map<Long, TaskTemplateActModel> queryActivityMap(Set<Long> actIds) {
        Map<Long, TaskTemplateActModel> result = new HashMap<>(16);
        Set<Long> ids = new HashSet<>(actIds);
        // Works on a copy with null removed, so the caller's set is unchanged and an all-null set
        // returns an empty map.
        ids.remove(null);
        if (ids.isEmpty()) {
            return result;
        }
        Set<Long> templateIds = new HashSet<>();
        // Template ids are found through their activity entries; each template is then loaded in
        // full and only the requested activities are kept.
        for (DynamicObject row : QueryServiceHelper.query("bcm_tasktemplate", "id",
                new QFilter[]{new QFilter("activity.id", "in", ids)})) {
            templateIds.add(row.getLong("id"));
        }
        for (Long templateId : templateIds) {
            for (TaskTemplateActModel act : TaskTemplateModel.dynToModel(templateId).getTaskTemplateAct()) {
                if (ids.contains(act.getId())) {
                    result.put(act.getId(), act);
                }
            }
        }
        return result;
    }

    /** 各用户任务当前活动的状态：用户任务 id -> 该任务在其当前活动（行的 activity）上的状态值，没有记录的不在结果中 */
    public static Map<Long, String> queryUserTaskInfoStatus(DynamicObjectCollection rows) {
        Map<Long, Long> taskActs = new HashMap<>(rows.size());
        for (DynamicObject row : rows) {
            // A user task listed in several rows keeps the activity of its last row.
            taskActs.put(row.getLong("id"), row.getLong("activity"));
        }
        Map<Long, String> result = new HashMap<>(rows.size());
        if (taskActs.isEmpty()) {
            return result;
        }
        for (DynamicObject info : QueryServiceHelper.query(USERTASKINFO, "usertask,activity,status",
                new QFilter[]{new QFilter("usertask", "in", taskActs.keySet())})) {
            Long usertaskId = info.getLong("usertask");
            // Only the info row whose activity equals the user task's current activity is kept; if
            // several match, the last one read wins.
            if (java.util.Objects.equals(info.getLong("activity"), taskActs.get(usertaskId))) {
                result.put(usertaskId, info.getString("status"));
            }
        }
        return result;
    }
}
