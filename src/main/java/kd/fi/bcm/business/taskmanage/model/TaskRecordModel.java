/*
 * Holds one bcm_taskrecord in memory: its id, its model id, its task template header, its
 * filter-member rows and its activity-template rows. dynObjToTaskRecordModel reads a saved record
 * into this shape. Callers may then edit the two lists through the getters. genDynamicObject
 * writes the lists back onto a copy of the record without saving it. getFilterMemberInfo flattens
 * the filter rows into a map keyed by dimension number.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 任务实例及其任务模板
 */
public class TaskRecordModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Id of the bcm_taskrecord row. It is set only by dynObjToTaskRecordModel, and
     * genDynamicObject loads or creates the record under it.
     */
    private long id;
    private long modelId;
    /**
     * Only id, number and name are filled, through dynObjToTaskTemplateModel; its scenes, dispatch
     * dimensions and activities stay empty. A record without a template gets an empty model rather
     * than null.
     */
    private TaskTemplateModel taskTemplateModel;
    /**
     * Both lists are final and handed out directly by the getters, so callers change them in place
     * before calling genDynamicObject.
     */
    private final List<TaskRecordModelFilterMemEntry> taskRecordModelFilterMemEntry = new ArrayList<>();
    private final List<TaskRecordModelActTplEntry> taskRecordModelActTplEntry = new ArrayList<>();

    /**
     * When no record exists for the id, the result still carries that id but has model 0, an empty
     * template model and empty lists.
     */
    public static TaskRecordModel dynObjToTaskRecordModel(Long taskRecordId) {
        DynamicObject record = BusinessDataServiceHelper.loadSingle(taskRecordId, "bcm_taskrecord");
        TaskRecordModel model = new TaskRecordModel();
        model.id = taskRecordId;
        DynamicObject template = record == null ? null : record.getDynamicObject("tasktemplate");
        model.taskTemplateModel = template == null ? new TaskTemplateModel() : TaskTemplateModel.dynObjToTaskTemplateModel(template);
        if (record != null) {
            model.modelId = record.getLong("model");
            // 任务条件（分录 filtermem）与报表活动的报表（分录 acttpl）
            for (DynamicObject row : record.getDynamicObjectCollection("filtermem")) {
                model.taskRecordModelFilterMemEntry.add(new TaskRecordModelFilterMemEntry(row.getLong("dimension"),
                        row.getString("dimensionnumber"), row.getLong("member")));
            }
            for (DynamicObject row : record.getDynamicObjectCollection("acttpl")) {
                // The saved row id is kept on the entry, but genDynamicObject does not copy it
                // onto the rows it creates.
                TaskRecordModelActTplEntry entry = new TaskRecordModelActTplEntry(row.getLong("id"));
                entry.setActivityId(row.getLong("activity"));
                entry.setTemplateId(row.getLong("templateid"));
                entry.setCycleTable(row.getBoolean("iscycletable"));
                model.taskRecordModelActTplEntry.add(entry);
            }
        }
        return model;
    }

    /**
     * 按当前内容生成任务实例单据（未保存）：表头取自已保存的实例，分录为本对象的任务条件和活动报表
     */
    public DynamicObject genDynamicObject() {
        // Reloading supplies the header fields of the saved record. When none exists, a new object
        // is created and given this id, so the result still carries the same key.
        DynamicObject record = BusinessDataServiceHelper.loadSingle(id, "bcm_taskrecord");
        if (record == null) {
            record = BusinessDataServiceHelper.newDynamicObject("bcm_taskrecord");
            record.set("id", id);
        }
        record.set("model", modelId);
        DynamicObjectCollection filterRows = record.getDynamicObjectCollection("filtermem");
        // Clearing before adding makes the entry rows mirror the list exactly, so rows removed
        // from the list disappear from the record.
        filterRows.clear();
        for (TaskRecordModelFilterMemEntry entry : taskRecordModelFilterMemEntry) {
            DynamicObject row = filterRows.addNew();
            row.set("dimension", entry.getDimensionId());
            row.set("dimensionnumber", entry.getDimensionNumber());
            row.set("member", entry.getMemberId());
        }
        DynamicObjectCollection tplRows = record.getDynamicObjectCollection("acttpl");
        tplRows.clear();
        for (TaskRecordModelActTplEntry entry : taskRecordModelActTplEntry) {
            DynamicObject row = tplRows.addNew();
            row.set("activity", entry.getActivityId());
            row.set("templateid", entry.getTemplateId());
            row.set("iscycletable", entry.isCycleTable());
        }
        return record;
    }

    public long getId() {
        return id;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public TaskTemplateModel getTaskTemplateModel() {
        return taskTemplateModel;
    }

    public List<TaskRecordModelFilterMemEntry> getTaskRecordModelFilterMemEntry() {
        return taskRecordModelFilterMemEntry;
    }

    public List<TaskRecordModelActTplEntry> getTaskRecordModelActTplEntry() {
        return taskRecordModelActTplEntry;
    }

    /** 任务条件：维度编码 -> 成员 id；includeEmpty 为 false 时不含未选成员的维度 */
    public java.util.Map<String, Long> getFilterMemberInfo(boolean includeEmpty) {
        // LinkedHashMap keeps the order of the filter rows. A member of null or 0 counts as
        // unselected: rows Scenario->5 and Year->0 give {Scenario=5} when includeEmpty is false,
        // and {Scenario=5, Year=0} when it is true. A repeated dimension number keeps the member
        // of the last such row.
        java.util.Map<String, Long> result = new java.util.LinkedHashMap<>(8);
        for (TaskRecordModelFilterMemEntry entry : taskRecordModelFilterMemEntry) {
            Long memberId = entry.getMemberId();
            if (includeEmpty || (memberId != null && memberId != 0L)) {
                result.put(entry.getDimensionNumber(), memberId);
            }
        }
        return result;
    }
}
