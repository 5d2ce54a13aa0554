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
        Thread t = new Thread(r, "bcm-adjexport");
        t.setDaemon(true);
        return t;
    });

    private ThreadPoolService() {
    }

    /**
     * 在分录导出线程池执行全部任务，等待全部完成；任务抛出的异常在全部完成后抛出
     */
    public static void runInWaitingAdjExportTaskThread(IRunner[] runners) {
        List<Future<?>> futures = new ArrayList<>(runners.length);
        for (IRunner runner : runners) {
            futures.add(ADJ_EXPORT_POOL.submit(runner::run));
        }
        RuntimeException error = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                error = new KDBizException(e.getMessage());
            } catch (ExecutionException e) {
                error = e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(e.getCause().getMessage());
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
