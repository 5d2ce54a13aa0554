package kd.fi.bcm.task.common;

import java.util.Set;

import kd.fi.bcm.common.Pair;

/**
 * 调度方案中一个执行操作的处理类
 */
public interface ISchedulePlanOperator {

    /**
     * Starts the step. p1 tells whether it started (or finished) well, p2 holds the messages to log.
     */
    Pair<Boolean, Set<String>> doOperation(PlanParam planParam);

    /**
     * Waits for the work started by doOperation; p1 is the final result, p2 an end time in
     * milliseconds or a status text.
     */
    Pair<Boolean, String> waitComplete(Long logId);
}
