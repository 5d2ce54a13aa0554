package kd.fi.bcm.formplugin.mergecontrol.taskjob;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * RealTimeJobHelper 派发的任务：执行组织的计算，反馈 success 与 msg；合并汇总（type 3）反馈 success 与 error（组织编码 -> 原因）。
 */
public class RealTimeJobTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        FixedItem fixedItem = ObjectSerialUtil.deSerializedBytes((String) params.get("fixedItem"));
        MergeCondition condition = ObjectSerialUtil.deSerializedBytes((String) params.get("condition"));
        if ("3".equals(params.get("type"))) {
            Map<String, String> errors = MergeControlService.getInstance().execMergeSum(fixedItem, condition);
            Map<String, Object> data = new HashMap<>(2);
            data.put("success", errors.isEmpty());
            data.put("error", errors);
            feedbackCustomdata(data);
            return;
        }
        ResultBox box = MergeControlService.getInstance().syncExecuteCalculate(fixedItem, condition);
        Map<String, Object> data = new HashMap<>(2);
        data.put("success", box.isSuccess());
        data.put("msg", box.getMessageText());
        feedbackCustomdata(data);
    }
}
