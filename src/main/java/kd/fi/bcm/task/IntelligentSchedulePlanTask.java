/*
 * The scheduled job entry: it runs an intelligent schedule plan, then reads back the log rows
 * written for that plan since just before the run and feeds them back as steps.
 */
package kd.fi.bcm.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 调度作业的任务类：按参数 planId 执行智能调度方案；executeByHand 为 true 时按手动执行（忽略结束日期，执行人为当前用户）。
 * 执行后反馈本次各步骤的执行状态与信息（steps）。
 */
public class IntelligentSchedulePlanTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        Long planId = LongUtil.toLong(params.get("planId"));
        // A missing executeByHand becomes the text null and parses as false.
        boolean executeByHand = Boolean.parseBoolean(String.valueOf(params.get("executeByHand")));
        // start is set one second before the run, so log rows stamped at almost the same instant
        // still match starttime >= start.
        Date start = new Date(System.currentTimeMillis() - 1000);
        new IntelligentSchedulePlan().process(planId, executeByHand, Lang.get(), params);

        List<String> steps = new ArrayList<>();
        QFilter filter = new QFilter("plan", "=", planId).and("starttime", ">=", start);
        for (DynamicObject log : QueryServiceHelper.query("bcm_intelschedulelog", "operationname,execstatus,execmsg",
                new QFilter[]{filter}, "id")) {
            // Each step becomes name:status:message, where status is 0, 1 or 2 as set by
            // IntelligentScheduleHelper; a null message prints as the text null.
            steps.add(log.getString("operationname") + ":" + log.getString("execstatus") + ":" + log.getString("execmsg"));
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("steps", steps);
        feedbackCustomdata(result);
    }
}
