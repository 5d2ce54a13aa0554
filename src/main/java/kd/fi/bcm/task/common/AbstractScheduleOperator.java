/*
 * Gives schedule operators a default waitComplete that reports completion at once, with an empty
 * message, for any log id.
 */
package kd.fi.bcm.task.common;

import kd.fi.bcm.common.Pair;

public abstract class AbstractScheduleOperator implements ISchedulePlanOperator{

    @Override
    public Pair<Boolean, String> waitComplete(Long logId) {
        // 默认无需等待
        return Pair.onePair(Boolean.TRUE, "");
    }
}
