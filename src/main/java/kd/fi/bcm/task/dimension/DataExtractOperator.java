/*
 * Runs the scheduled data push when the plan has a parameter setting, and passes the push result's
 * message back as a warning.
 */
package kd.fi.bcm.task.dimension;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.intergration.api.EADataPushApi;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.PlanParam;

public class DataExtractOperator extends AbstractScheduleOperator {
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> warningMsg = new HashSet<>(10);
        if (StringUtils.isNotEmpty(planParam.getParamSetting())) {
            Map<String,Object> result=EADataPushApi.sendOlapDataToDb(planParam);
            // The push result's "msg" becomes a message while the operation still reports TRUE.
            warningMsg.add(result.get("msg").toString());
        }
        return Pair.onePair(Boolean.TRUE,warningMsg);
    }
}
