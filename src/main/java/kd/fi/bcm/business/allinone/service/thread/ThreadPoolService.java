/*
 * Holds four fixed-size pools of named daemon threads, created once when the class loads, and
 * submits IRunner tasks to them by use. Three methods submit and return at once without keeping
 * the Future. The adj-export method submits a batch, blocks until every task ends, then rethrows a
 * task failure.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.bos.exception.KDBizException;

/**
 * 应用的线程池：按用途分池，提交任务
 */
public class ThreadPoolService {

    /** 分录批量导出生成页签的线程池 */
    private static final ExecutorService ADJ_EXPORT_POOL = Executors.newFixedThreadPool(4, r -> {
        // Daemon threads do not keep the JVM from exiting; at most four export tasks run at once
        // and later ones queue.
        Thread t = new Thread(r, "bcm-adjexport");
        t.setDaemon(true);
        return t;
    });

    /** 数据集成入库后执行运算的线程池 */
    private static final ExecutorService CAL_AFTER_INTEGRATE_POOL = Executors.newFixedThreadPool(2, r -> {
        // Two threads, so at most two post-integration calculations run in parallel.
        Thread t = new Thread(r, "bcm-calafterintegrate");
        t.setDaemon(true);
        return t;
    });

    /** 报表批量导出（排队等候的大任务）的线程池 */
    private static final ExecutorService REPORT_EXPORT_POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "bcm-reportexport");
        t.setDaemon(true);
        return t;
    });

    /** 报表上拓展数据、合并汇总（后台执行、进度页面轮询）的线程池 */
    private static final ExecutorService EXT_MERGE_POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "bcm-extmerge");
        t.setDaemon(true);
        return t;
    });

    private ThreadPoolService() {
    }

    /** 在拓展汇总线程池中异步执行，不等待结果 */
    public static void runExtMergeThread(IRunner runner) {
        // runner::run adapts IRunner to Runnable; an exception from the task stays inside the
        // discarded Future.
        EXT_MERGE_POOL.submit(runner::run);
    }

    /** 在报表导出线程池中异步执行，不等待结果 */
    public static void runInReportExportThread2(IRunner runner) {
        REPORT_EXPORT_POOL.submit(runner::run);
    }

    /** 在集成后运算线程池中异步执行，不等待结果 */
    public static void runInCalAfterIntegrateThread(IRunner runner) {
        CAL_AFTER_INTEGRATE_POOL.submit(runner::run);
    }

    /**
     * 在分录导出线程池执行全部任务，等待全部完成；任务抛出的异常在全部完成后抛出
     */
    public static void runInWaitingAdjExportTaskThread(IRunner[] runners) {
        List<Future<?>> futures = new ArrayList<>(runners.length);
        for (IRunner runner : runners) {
            // All tasks are submitted before any wait, so they run in parallel up to the pool's
            // four threads.
            futures.add(ADJ_EXPORT_POOL.submit(runner::run));
        }
        RuntimeException error = null;
        // Every future is awaited even after a failure, so the method returns only once all tasks
        // are done; when several fail, the last failure in submission order is thrown.
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and records the error, then keeps waiting on the
                // remaining futures.
                Thread.currentThread().interrupt();
                error = new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                // A RuntimeException from a task is rethrown as is; any other cause is wrapped in
                // KDBizException carrying its message.
                error = e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
