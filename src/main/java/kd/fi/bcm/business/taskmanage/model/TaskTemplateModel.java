package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务模板
 */
public class TaskTemplateModel {

    private long id;
    private String number;
    private String name;

    public static TaskTemplateModel dynObjToTaskTemplateModel(DynamicObject template) {
        TaskTemplateModel model = new TaskTemplateModel();
        model.id = template.getLong("id");
        model.number = template.getString("number");
        model.name = template.getString("name");
        return model;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }
}
