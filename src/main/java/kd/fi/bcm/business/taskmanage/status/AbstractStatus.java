/*
 * Turns a StatusContext into an OperateStatus whose enum is fixed at construction. getInstance
 * expects the context to be set for the current row first, through init and setEntityMemberId,
 * because ReportStatus reads the activity and the organization's reports from it. SavedStatus just
 * shows the enum it is given. ReportStatus computes its enum once, in resolve, during
 * construction.
 */
package kd.fi.bcm.business.taskmanage.status;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.taskmanage.enums.TaskActivityTypeEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskRelaOperEnum;
import kd.fi.bcm.business.taskmanage.enums.TaskStatusEnum;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActModel;
import kd.fi.bcm.business.taskmanage.model.TaskTemplateActTplEntry;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 用户任务在当前活动上的状态。
 * 活动上保存为已完成的即已完成；相关操作为报表编制完成/报表上报的报表活动，由组织的报表推出：
 * 活动的每个报表（套表为其下全部报表）都已编制完成（或已上报）为已完成，有报表已开始编制为进行中；
 * 其余取活动上保存的状态，没有时为未开始。
 */
public abstract class AbstractStatus implements OperateStatus {

    protected final TaskStatusEnum status;

    protected AbstractStatus(TaskStatusEnum status) {
        this.status = status;
    }

    @Override
    public String show() {
        return status.getName();
    }

    public static OperateStatus getInstance(StatusContext ctx) {
        TaskStatusEnum saved = TaskStatusEnum.getByCode(ctx.getActStatus());
        // A saved FINISH is returned before any report lookup, so a finished activity triggers no
        // report query.
        if (saved == TaskStatusEnum.FINISH) {
            return new SavedStatus(saved);
        }
        TaskTemplateActModel act = ctx.getAct();
        if (act != null && act.getActType() == TaskActivityTypeEnum.Report
                && (act.getRelevantop() == TaskRelaOperEnum.REPORT_COMPLETE || act.getRelevantop() == TaskRelaOperEnum.REPORT_COMMIT)) {
            return new ReportStatus(ctx, saved);
        }
        // A null activity, and any activity not handled above, ends here. When nothing is saved,
        // the result is READY.
        return new SavedStatus(saved == null ? TaskStatusEnum.READY : saved);
    }

    /** 活动上保存的状态 */
    static class SavedStatus extends AbstractStatus {
        SavedStatus(TaskStatusEnum status) {
            super(status);
        }
    }

    /** 由组织的报表状态推出的报表活动状态 */
    static class ReportStatus extends AbstractStatus {
        ReportStatus(StatusContext ctx, TaskStatusEnum saved) {
            super(resolve(ctx, saved));
        }

        private static TaskStatusEnum resolve(StatusContext ctx, TaskStatusEnum saved) {
            TaskTemplateActModel act = ctx.getAct();
            boolean needCommit = act.getRelevantop() == TaskRelaOperEnum.REPORT_COMMIT;
            // 报表（模板或套表）-> 是否达到；没有报表的模板为未达到
            Map<String, Boolean> reached = new HashMap<>(8);
            for (TaskTemplateActTplEntry tpl : act.getTaskTemplateActTpl()) {
                reached.put((tpl.isCycletable() ? "c" : "t") + tpl.getTemplateid(), false);
            }
            boolean started = false;
            Map<String, Boolean> seen = new HashMap<>(8);
            for (DynamicObject report : ctx.getOrgReports()) {
                // A report counts toward its template when that template is listed, and otherwise
                // toward its cycle table. Reports that match neither are ignored.
                String key = reached.containsKey("t" + report.getLong("template")) ? "t" + report.getLong("template")
                        : "c" + report.getLong("cycletable");
                if (!reached.containsKey(key)) {
                    continue;
                }
                ReportStatusEnum rs = ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus"));
                // Under REPORT_COMMIT only COMMIT counts. Under REPORT_COMPLETE both COMPLETE and
                // COMMIT count. Any status other than UNWEAVE marks the activity as started.
                boolean ok = rs == ReportStatusEnum.COMMIT || (!needCommit && rs == ReportStatusEnum.COMPLETE);
                started |= rs != ReportStatusEnum.UNWEAVE;
                // logicalAnd makes a key fail as soon as one of its reports fails, which is how
                // every report of a cycle table must be done. For example, cycle table c7 with one
                // COMMIT report and one COMPLETE report under REPORT_COMMIT gives true AND false,
                // which is false.
                seen.merge(key, ok, Boolean::logicalAnd);
            }
            // Keys that matched no report keep false, so a template with no report blocks FINISH.
            reached.putAll(seen);
            // An empty map does not count as finished. With no templates no report is considered,
            // so the result is the saved status, or READY.
            if (!reached.isEmpty() && !reached.containsValue(false)) {
                return TaskStatusEnum.FINISH;
            }
            if (started) {
                return TaskStatusEnum.RUNNING;
            }
            return saved == null ? TaskStatusEnum.READY : saved;
        }
    }
}
