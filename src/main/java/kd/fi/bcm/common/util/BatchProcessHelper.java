/*
 * Runs tasks on a shared pool of daemon threads and feeds collections to a consumer in fixed-size
 * chunks.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 批量与异步处理
 */
public class BatchProcessHelper {

    private static final Log LOG = LogFactory.getLog(BatchProcessHelper.class);

    /**
     * A cached pool creates threads on demand and reuses idle ones; daemon threads do not keep the
     * JVM alive.
     */
    private static final ExecutorService ASYNC_POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bcm-batch-async");
        t.setDaemon(true);
        return t;
    });

    private BatchProcessHelper() {
    }

    /**
     * 后台异步执行
     */
    public static Future<?> handleAsync(Runnable task) {
        return ASYNC_POOL.submit(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LOG.error("async task failed", e);
                throw e;
            }
        });
    }

    /**
     * 按 batchSize 分批交给 consumer（最后一批可能不足）
     */
    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Batch sizes below 1 are treated as 1.
        int size = Math.max(batchSize, 1);
        List<T> batch = new ArrayList<>(Math.min(size, items.size()));
        for (T item : items) {
            batch.add(item);
            if (batch.size() == size) {
                consumer.accept(batch);
                // A new list is started after each handoff, so the consumer may keep the batch it
                // received. For example, 5 items with size 2 give batches of 2, 2 and 1.
                batch = new ArrayList<>(size);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
