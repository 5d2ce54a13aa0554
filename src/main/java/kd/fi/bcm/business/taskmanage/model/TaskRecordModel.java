package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务实例及其任务模板
 */
public class TaskRecordModel {

    private long id;
    private TaskTemplateModel taskTemplateModel;

    public static TaskRecordModel dynObjToTaskRecordModel(Long taskRecordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "bcm_taskrecord");
        TaskRecordModel model = new TaskRecordModel();
        model.id = taskRecordId;
        DynamicObject template = record == null ? null : record.getDynamicObject("tasktemplate");
        model.taskTemplateModel = template == null ? new TaskTemplateModel() : TaskTemplateModel.dynObjToTaskTemplateModel(template);
        return model;
    }

    public long getId() {
        return id;
    }

    public TaskTemplateModel getTaskTemplateModel() {
        return taskTemplateModel;
    }
}
