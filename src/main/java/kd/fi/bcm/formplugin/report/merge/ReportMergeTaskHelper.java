/*
 * Builds the execution context for report-list merge or convert jobs and dispatches them as
 * realtime background jobs. Both context builders wrap model, organization, year, period and scene
 * as id/number items, take the user id from the current request and mark the context as coming
 * from a report. createTask serializes that context into the job parameters and picks the job
 * class and close callback from the type code.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 报表列表发起的报表合并（汇总）与报表折算后台任务。
 * 任务类型：1 合并（ReportMergeTask），2 折算（ReportConvertTask），3 折算且只执行业务规则。
 */
public class ReportMergeTaskHelper {

    private ReportMergeTaskHelper() {
    }

    public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scene,
            DynamicObject year, DynamicObject period, DynamicObject org) {
        // Reads the org's "id" and "number" fields and delegates to the overload below.
        return getReportListCslExecuteContext(model, scene, year, period, org.getLong("id"), org.getString("number"));
    }

    public static ExecuteContext getReportListCslExecuteContext(DynamicObject model, DynamicObject scene,
            DynamicObject year, DynamicObject period, Long orgId, String orgNumber) {
        // The arguments go in the order model, org, year, period, scene; the final flag is true
        // here and false in the convert builder.
        ExecuteContext ctx = new ExecuteContext(item(model), SimpleItem.newOne(orgId, orgNumber), item(year),
                item(period), item(scene), true);
        // The request's user id string is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException.
        ctx.setUserId(Long.parseLong(RequestContext.get().getUserId()));
        ctx.setFromRpt(true);
        return ctx;
    }

    public static ExecuteContext getReportCovertContext(Pair<Long, String> model, Pair<Long, String> scene,
            Pair<Long, String> year, Pair<Long, String> period, Pair<Long, String> entity) {
        // The entity pair fills the organization slot.
        ExecuteContext ctx = new ExecuteContext(SimpleItem.newOne(model.p1, model.p2),
                SimpleItem.newOne(entity.p1, entity.p2), SimpleItem.newOne(year.p1, year.p2),
                SimpleItem.newOne(period.p1, period.p2), SimpleItem.newOne(scene.p1, scene.p2), false);
        ctx.setUserId(Long.parseLong(RequestContext.get().getUserId()));
        ctx.setFromRpt(true);
        return ctx;
    }

    /** 派发后台任务，结束后回调插件（合并：mergeTaskCloseBack，折算：convertTaskCloseBack） */
    public static void createTask(AbstractFormPlugin plugin, ExecuteContext ctx, String type) {
        // Only "1" selects the merge job; "2", "3" and any other value use the convert job class
        // and callback.
        boolean merge = "1".equals(type);
        Map<String, Object> params = new HashMap<>(4);
        // The job receives the context in serialized form, not as an object.
        params.put("executeContext", ObjectSerialUtil.toByteSerialized(ctx));
        // Type "3" only adds the onlyExecRules flag; the job class stays the convert one.
        if ("3".equals(type)) {
            params.put("onlyExecRules", Boolean.TRUE);
        }
        JobInfo jobInfo = new JobInfo();
        // A random UUID gives each dispatch its own job id.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setAppId(plugin.getView().getFormShowParameter().getServiceAppId());
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(merge ? "ReportMergeTask" : "ReportConvertTask");
        jobInfo.setTaskClassname(merge ? "kd.fi.bcm.formplugin.report.merge.ReportMergeTask" : "kd.fi.bcm.formplugin.report.merge.ReportConvertTask");
        jobInfo.setParams(params);
        // The job runs as the user recorded in the context.
        jobInfo.setRunByUserId(ctx.getUserId());
        JobFormInfo formInfo = new JobFormInfo(jobInfo);
        // The plugin receives this action id when the job form closes, so it must handle both
        // names.
        formInfo.setCloseCallBack(new CloseCallBack(plugin, merge ? "mergeTaskCloseBack" : "convertTaskCloseBack"));
        formInfo.setCanBackground(true);
        formInfo.setParentPageId(plugin.getView().getPageId());
        JobForm.dispatch(formInfo, plugin.getView());
    }

    private static SimpleItem item(DynamicObject dy) {
        // Reads the "id" and "number" fields; a null object throws.
        return SimpleItem.newOne(dy.getLong("id"), dy.getString("number"));
    }
}
