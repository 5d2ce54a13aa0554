/*
 * Runs in the scheduler for jobs built by RealTimeJobHelper. It deserializes fixedItem and
 * condition from the params. Type "3" is delegated to MergeControlService.execMergeSum. Otherwise
 * it loops over the FixedItem's orgs, calling syncExecuteConvert for type "2" and
 * syncExecuteCalculate for anything else. Failures are kept as org number to message and sent back
 * through feedbackCustomdata as "success" and "error".
 */
package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * RealTimeJobHelper 派发的任务：组织的计算（type 1）、折算（type 2）与合并汇总（type 3），反馈 success 与 error（组织编码 -> 原因）。
 */
public class RealTimeJobTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        FixedItem fixedItem = ObjectSerialUtil.deSerializedBytes((String) params.get("fixedItem"));
        MergeCondition condition = ObjectSerialUtil.deSerializedBytes((String) params.get("condition"));
        Map<String, String> errors = new LinkedHashMap<>();
        // The type is compared as a string, matching what RealTimeJobHelper puts in the params.
        if ("3".equals(params.get("type"))) {
            // Replaces the local map with the service's result; that result must not be null,
            // because isEmpty is called on it below.
            errors = MergeControlService.getInstance().execMergeSum(fixedItem, condition);
        } else {
            // 逐个组织计算（1）或折算（2），未成功的组织记为 组织编码 -> 原因
            for (SimpleItem org : fixedItem.getOrgList()) {
                // Builds a single-org FixedItem with the same model, scenario, year and period, so
                // each service call covers exactly one org.
                FixedItem item = FixedItem.newOne(SimpleItem.newOne(fixedItem.getModelId(), fixedItem.getModelNum()),
                        SimpleItem.newOne(fixedItem.getScenarioId(), fixedItem.getScenarioNum()),
                        SimpleItem.newOne(fixedItem.getFyId(), fixedItem.getFyNum()),
                        SimpleItem.newOne(fixedItem.getPeriodId(), fixedItem.getPeriodNum()), org);
                // Conversion takes only the item; the condition is passed to calculation alone.
                ResultBox box = "2".equals(params.get("type")) ? MergeControlService.getInstance().syncExecuteConvert(item)
                        : MergeControlService.getInstance().syncExecuteCalculate(item, condition);
                if (box.isNotSuccess()) {
                    // The LinkedHashMap keeps failures in org order; a repeated org number
                    // overwrites its earlier message.
                    errors.put(org.getNumber(), box.getMessageText());
                }
            }
        }
        Map<String, Object> data = new HashMap<>(2);
        // For example, with two orgs of which one fails, success is false and error holds one
        // entry.
        data.put("success", errors.isEmpty());
        data.put("error", errors);
        feedbackCustomdata(data);
    }
}
