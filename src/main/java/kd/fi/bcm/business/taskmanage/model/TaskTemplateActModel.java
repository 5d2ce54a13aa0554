/*
 * Read-only snapshot of one activity row of a task template. dynToModel builds it from the row
 * plus the template entries that TaskTemplateModel.dynToModel has already grouped for this
 * activity. Stored code strings are turned into enums once, at build time, so consumers such as
 * AbstractStatus compare enums instead of raw codes. Notice recipients stay as comma-separated
 * strings and are parsed on each getMsguserId call. The template list is the only state exposed as
 * a mutable object.
 */
package kd.fi.bcm.business.taskmanage.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;

/**
 * 任务模板的活动（bcm_tasktemplate 的分录 activity），报表活动带其报表模板（bcm_tasktemplateacttpl）
 */
public class TaskTemplateActModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private OrmLocaleValue actName;
    private String description;
    private TaskActivityTypeEnum actType;
    private boolean applydetail;
    private boolean applymerge;
    private boolean isdependlast;
    private TaskRelaOperEnum relevantop;
    private String paramlock;
    private boolean notice;
    private TaskTemplateModel.DismodeEnum noticedismode;
    private String messagechannel;
    private String noticecontent;
    private String msguser;
    private String msgusergroup;
    private final List<TaskTemplateActTplEntry> taskTemplateActTpl = new ArrayList<>();

    /** 由活动分录行及其报表模板构建 */
    public static TaskTemplateActModel dynToModel(DynamicObject row, List<TaskTemplateActTplEntry> tpls) {
        TaskTemplateActModel act = new TaskTemplateActModel();
        act.id = row.getLong("id");
        Object name = row.get("actname");
        // actname may arrive as a multilingual OrmLocaleValue or as a plain value. A plain value,
        // or null, is wrapped so that getActNameString always has an OrmLocaleValue to read.
        act.actName = name instanceof OrmLocaleValue ? (OrmLocaleValue) name : new OrmLocaleValue(name == null ? null : name.toString());
        act.description = row.getString("description");
        act.actType = TaskActivityTypeEnum.getByType(row.getString("acttype"));
        act.applydetail = row.getBoolean("isapplydetail");
        act.applymerge = row.getBoolean("isapplymerge");
        act.isdependlast = row.getBoolean("isdependlast");
        act.relevantop = TaskRelaOperEnum.getByCode(row.getString("relevantop"));
        act.paramlock = row.getString("paramlock");
        act.notice = row.getBoolean("isnotice");
        // Because DismodeEnum.getByCode has a fallback, noticedismode is never null after this
        // step.
        act.noticedismode = TaskTemplateModel.DismodeEnum.getByCode(row.getString("noticedismode"));
        act.messagechannel = row.getString("messagechannel");
        act.noticecontent = row.getString("noticecontent");
        act.msguser = row.getString("msguser");
        act.msgusergroup = row.getString("msgusergroup");
        // The entries are copied into this activity's own list, so later changes to the caller's
        // list do not reach it.
        act.taskTemplateActTpl.addAll(tpls);
        return act;
    }

    public long getId() {
        return id;
    }

    /**
     * Returns the OrmLocaleValue typed as Object; use getActNameString to get its locale text.
     */
    public Object getActName() {
        return actName;
    }

    public String getActNameString() {
        return actName == null ? null : actName.getLocaleValue();
    }

    public String getDescription() {
        return description;
    }

    public TaskActivityTypeEnum getActType() {
        return actType;
    }

    public boolean isReport() {
        return actType == TaskActivityTypeEnum.Report;
    }

    public boolean isApplydetail() {
        return applydetail;
    }

    public boolean isApplymerge() {
        return applymerge;
    }

    public boolean getIsdependlast() {
        return isdependlast;
    }

    public TaskRelaOperEnum getRelevantop() {
        return relevantop;
    }

    public String getParamlock() {
        return paramlock;
    }

    public boolean isNotice() {
        return notice;
    }

    public TaskTemplateModel.DismodeEnum getNoticedismode() {
        return noticedismode;
    }

    public String getMessagechannel() {
        return messagechannel;
    }

    public String getNoticecontent() {
        return noticecontent;
    }

    /** 消息接收人或接收组的 id（保存为逗号分隔） */
    public List<Long> getMsguserId(TaskTemplateModel.UserTypeEnum type) {
        String ids = type == TaskTemplateModel.UserTypeEnum.GROUP ? msgusergroup : msguser;
        List<Long> list = new ArrayList<>();
        if (ids != null) {
            for (String id : ids.split(",")) {
                if (!id.trim().isEmpty()) {
                    list.add(Long.parseLong(id.trim()));
                }
            }
        }
        return list;
    }

    public List<TaskTemplateActTplEntry> getTaskTemplateActTpl() {
        return taskTemplateActTpl;
    }

    /** 活动的报表为套表（以第一个报表为准） */
    public boolean isCycletable() {
        return !taskTemplateActTpl.isEmpty() && taskTemplateActTpl.get(0).isCycletable();
    }
}
