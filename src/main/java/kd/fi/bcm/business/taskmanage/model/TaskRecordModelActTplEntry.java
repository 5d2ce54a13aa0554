/*
 * Mutable value for one acttpl row of a task instance: the activity it belongs to, a template id,
 * and whether that id names a cycle table.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;

/**
 * 任务实例中报表活动的报表模板（或套表）
 */
public class TaskRecordModelActTplEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Only the id is fixed at construction. TaskRecordModel.genDynamicObject writes the other
     * three fields to new rows and leaves this id out.
     */
    private Long id;
    private Long activityId;
    private Long templateId;
    private boolean cycleTable;

    /** id 为已保存分录行的 id，新行为 null */
    public TaskRecordModelActTplEntry(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public boolean isCycleTable() {
        return cycleTable;
    }

    public void setCycleTable(boolean cycleTable) {
        this.cycleTable = cycleTable;
    }
}
