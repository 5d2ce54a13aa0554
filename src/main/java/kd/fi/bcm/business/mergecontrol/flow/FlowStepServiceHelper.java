/*
 * Static helper that reads a model's approval flow steps ordered by dseq and drops the last one,
 * leaving only the steps before final approval.
 */
package kd.fi.bcm.business.mergecontrol.flow;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 合并流程的审批步骤（bcm_flowstep，按 dseq 排序，最后一步为最终审批）
 */
public class FlowStepServiceHelper {

    private FlowStepServiceHelper() {
    }

    /**
     * 最终审批之前的各步骤：id、flowstatus(步骤名称)
     */
    public static DynamicObjectCollection getBeforeFlowSteps(long modelId) {
        DynamicObjectCollection steps = QueryServiceHelper.query("bcm_flowstep", "id,flowstatus,dseq",
                new QFilter[]{new QFilter("model", "=", modelId)}, "dseq");
        // The guard keeps an empty result from calling remove(-1); with a single step the result
        // becomes empty.
        if (!steps.isEmpty()) {
            steps.remove(steps.size() - 1);
        }
        return steps;
    }
}
