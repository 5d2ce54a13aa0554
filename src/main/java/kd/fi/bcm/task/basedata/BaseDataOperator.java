/*
 * Imports base data for the plan's model through BaseDataImportHelper as a scheduled operation.
 */
package kd.fi.bcm.task.basedata;

import java.util.HashSet;
import java.util.Set;

import kd.fi.bcm.common.Pair;
import kd.fi.bcm.formplugin.eventcenter.BaseDataImportHelper;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.PlanParam;

public class BaseDataOperator extends AbstractScheduleOperator {
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // 导入基础资料
        new BaseDataImportHelper().importBaseData(planParam.getModelId());

        // If the import returns, the result is success paired with an empty set; an exception from
        // the import propagates.
        return Pair.onePair(true, new HashSet<>(10));
    }
}
