package kd.fi.bcm.business.taskmanage.helper;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.taskmanage.enums.TaskReocrdStatusEnum;

/**
 * 任务实例（bcm_taskrecord）的读写
 */
public class TaskRecordServiceHelper {

    public static final String ENTITY = "bcm_taskrecord";

    public static DynamicObject[] loadTaskRecords(Set<Long> ids) {
        return BusinessDataServiceHelper.load(ENTITY, "id,number,name,status,startmode,begintime,endtime,isforceclose,scheduleid,tasktemplate",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /** 实例改为 statusEnum 状态并保存 */
    public static void modifyTaskRecordStatus(TaskReocrdStatusEnum statusEnum, DynamicObject[] records) {
        for (DynamicObject record : records) {
            record.set("status", statusEnum.getValue());
            record.set("modifytime", new Date());
        }
        SaveServiceHelper.save(records);
    }

    /** 重置：实例回到未开始 */
    public static void resetTaskRecord(Set<Long> ids) {
        modifyTaskRecordStatus(TaskReocrdStatusEnum.NOTSTART, loadTaskRecords(ids));
    }

    /** 删除实例，返回其调度计划 id（需一并删除） */
    public static Set<String> deleteTaskRecord(Set<Long> ids) {
        Set<String> scheduleIds = new HashSet<>(ids.size());
        for (DynamicObject record : loadTaskRecords(ids)) {
            String scheduleId = record.getString("scheduleid");
            if (scheduleId != null && !scheduleId.isEmpty()) {
                scheduleIds.add(scheduleId);
            }
        }
        DeleteServiceHelper.delete(ENTITY, new QFilter[]{new QFilter("id", "in", ids)});
        return scheduleIds;
    }
}
