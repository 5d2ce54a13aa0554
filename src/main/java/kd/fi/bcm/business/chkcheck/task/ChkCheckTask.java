/*
 * Runs as a scheduled task that turns the serialized calculation contexts in params into a check
 * result for each selected report. For every org and template in a context's selecttemplatelist,
 * it reads chkresult from bcm_chkstatus and maps 1 to SUCCESS, 2 to FAIL and anything else to
 * NOFORMULA. It then hands the serialized map and the caller's type back through
 * feedbackCustomdata.
 */
package kd.fi.bcm.business.chkcheck.task;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 勾稽检查任务：对上下文 selecttemplatelist 中的每张报表（组织、模板）给出检查结果。
 * 结果取自已记录的勾稽状态（bcm_chkstatus.chkresult：1 通过，2 不通过），没有勾稽记录的模板视为无公式。
 * 反馈 result（序列化的 Map&lt;Pair&lt;组织id, 模板id&gt;, CheckResultenum&gt;）与检查来源 type。
 */
public class ChkCheckTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        List<ICalContext> ctxList = ObjectSerialUtil.deSerializedBytes((String) params.get("ctxList"));
        HashMap<Pair<Long, Long>, CheckResultenum> result = new HashMap<>(16);
        for (ICalContext ctx : ctxList) {
            List<DynamicObject> reports = ctx.getProperty("selecttemplatelist");
            // Contexts without a selection add nothing to the result.
            if (reports == null) {
                continue;
            }
            for (DynamicObject report : reports) {
                long orgId = report.getLong("entity");
                long tmpId = report.getLong("template.id");
                QFilter filter = new QFilter("entity", "=", orgId).and("template", "=", tmpId);
                // Year, period, model and scenario narrow the lookup by member number only when
                // the context is a CalContext with a year; otherwise only org and template filter
                // the row.
                if (ctx instanceof CalContext && ((CalContext) ctx).getYear() != null) {
                    filter.and("year.number", "=", ((CalContext) ctx).getYear())
                            .and("period.number", "=", ((CalContext) ctx).getPeriod())
                            .and("model.number", "=", ((CalContext) ctx).getModelNum()).and("scenario.number", "=", ((CalContext) ctx).getScenario());
                }
                DynamicObject status = QueryServiceHelper.queryOne("bcm_chkstatus", "chkresult", new QFilter[]{filter});
                // No row gives 0, which becomes NOFORMULA, as does any value other than 1 or 2.
                int chk = status == null ? 0 : status.getInt("chkresult");
                // When the same org and template are selected in two contexts, the result from the
                // later context is kept.
                result.put(Pair.onePair(orgId, tmpId),
                        chk == 1 ? CheckResultenum.SUCCESS : chk == 2 ? CheckResultenum.FAIL : CheckResultenum.NOFORMULA);
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        data.put("result", ObjectSerialUtil.toByteSerialized(result));
        data.put("type", params.get("type"));
        feedbackCustomdata(data);
    }
}
