/*
 * A task with no arguments and no result, handed to ThreadPoolService's submit methods.
 */
package kd.fi.bcm.business.allinone.service.thread;

/**
 * 提交到线程池的一个任务
 */
@FunctionalInterface
public interface IRunner {

    void run();
}
