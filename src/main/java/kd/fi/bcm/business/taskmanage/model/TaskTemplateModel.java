/*
 * In-memory form of a bcm_tasktemplate record with its scenes, dispatch dimensions and activities.
 * dynObjToTaskTemplateModel fills only id, number and name from an object that is already loaded.
 * dynToModel loads the template by id, reuses that method for the header, and then fills the
 * remaining fields and lists. Activity templates come from one query over all activity ids and are
 * grouped by activity before each activity model is built, so building an activity runs no query
 * of its own. The nested enums translate the stored codes.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务模板
 */
public class TaskTemplateModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 任务类型 */
    public enum TypeEnum {
        COMMON("1"),
        REPORT("2");

        private final String code;

        TypeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /** 消息接收者类型：用户、用户组 */
    public enum UserTypeEnum {
        USER,
        GROUP
    }

    /** 通知分派方式：按分派（组织负责人）或指定接收者 */
    public enum DismodeEnum {
        DISPATCH("1"),
        ASSIGN("2");

        private final String code;

        DismodeEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }

        public static DismodeEnum getByCode(String code) {
            // Only the ASSIGN code maps to ASSIGN. Null, empty or any other code falls back to
            // DISPATCH.
            return ASSIGN.code.equals(code) ? ASSIGN : DISPATCH;
        }
    }

    private long id;
    private String number;
    private String name;
    private String remark;
    /**
     * Defaults to COMMON, so a model built only by dynObjToTaskTemplateModel still has a type.
     */
    private TypeEnum type = TypeEnum.COMMON;
    private boolean enable;
    private final List<TaskTemplateScene> taskTemplateScene = new ArrayList<>();
    private final List<TaskTemplateDisdimEntry> taskTemplateDisdim = new ArrayList<>();
    private final List<TaskTemplateActModel> taskTemplateAct = new ArrayList<>();

    public static TaskTemplateModel dynObjToTaskTemplateModel(DynamicObject template) {
        TaskTemplateModel model = new TaskTemplateModel();
        model.id = template.getLong("id");
        model.number = template.getString("number");
        model.name = template.getString("name");
        return model;
    }

    /** 读取模板及其场景、分派维度、活动（活动按分录顺序，报表活动带其报表模板） */
    public static TaskTemplateModel dynToModel(long templateId) {
        // Precondition: a template with this id exists, because the loaded object is read without
        // a null check.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_tasktemplate");
        TaskTemplateModel model = dynObjToTaskTemplateModel(template);
        model.remark = template.getString("remark");
        // The REPORT code gives REPORT. Anything else, including null, gives COMMON.
        model.type = TypeEnum.REPORT.code.equals(template.getString("type")) ? TypeEnum.REPORT : TypeEnum.COMMON;
        model.enable = template.getBoolean("enable");
        for (DynamicObject row : template.getDynamicObjectCollection("scene")) {
            model.taskTemplateScene.add(new TaskTemplateScene(row.getLong("basedataid")));
        }
        for (DynamicObject row : template.getDynamicObjectCollection("disdim")) {
            model.taskTemplateDisdim.add(new TaskTemplateDisdimEntry(row.getLong("memberid"), row.getInt("range")));
        }
        // The activity rows are walked twice: first to collect ids for the single template query,
        // then to build the models in entry order.
        List<Long> actIds = new ArrayList<>();
        for (DynamicObject row : template.getDynamicObjectCollection("activity")) {
            actIds.add(row.getLong("id"));
        }
        Map<Long, List<TaskTemplateActTplEntry>> tpls = new HashMap<>(16);
        // Rows come sorted by row id, so each activity's template list follows that order. It is
        // the order seen by TaskTemplateActModel.isCycletable.
        for (DynamicObject row : QueryServiceHelper.query("bcm_tasktemplateacttpl", "activity,templateid,templatenumber,iscycletable",
                new QFilter[]{new QFilter("activity", "in", actIds)}, "id")) {
            tpls.computeIfAbsent(row.getLong("activity"), k -> new ArrayList<>()).add(new TaskTemplateActTplEntry(row.getLong("templateid"),
                    row.getString("templatenumber"), row.getBoolean("iscycletable")));
        }
        for (DynamicObject row : template.getDynamicObjectCollection("activity")) {
            // An activity with no template rows gets a fresh empty list rather than null.
            model.taskTemplateAct.add(TaskTemplateActModel.dynToModel(row, tpls.getOrDefault(row.getLong("id"), new ArrayList<>())));
        }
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

    public String getRemark() {
        return remark;
    }

    public TypeEnum getType() {
        return type;
    }

    /** 上报任务 */
    public boolean isReportTask() {
        return type == TypeEnum.REPORT;
    }

    /** 模板已启用（启用后不可修改） */
    public boolean isEnable() {
        return enable;
    }

    public List<TaskTemplateScene> getTaskTemplateScene() {
        return taskTemplateScene;
    }

    public List<TaskTemplateDisdimEntry> getTaskTemplateDisdim() {
        return taskTemplateDisdim;
    }

    public List<TaskTemplateActModel> getTaskTemplateAct() {
        return taskTemplateAct;
    }
}
