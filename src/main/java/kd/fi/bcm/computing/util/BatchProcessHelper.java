/*
 * Runs work over collections in batches. handle applies a per-item function through batchConsume,
 * and batchHandle splits a list above a threshold into batches and joins the per-batch results in
 * batch order. The async and consume methods forward to the common util helper.
 */
package kd.fi.bcm.computing.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 计算用的分批处理：分批逐个、分批并行(结果按输入顺序合并)、后台异步
 */
public class BatchProcessHelper {

    /**
     * 分批并行时的场景：CPU 计算可并行，IO 逐批顺序
     */
    public enum Scene {
        CPU,
        IO
    }

    private BatchProcessHelper() {
    }

    public static Future<?> handleAsync(Runnable task) {
        return kd.fi.bcm.common.util.BatchProcessHelper.handleAsync(task);
    }

    public static <T> void batchConsume(Collection<T> items, int batchSize, Consumer<List<T>> consumer) {
        kd.fi.bcm.common.util.BatchProcessHelper.batchConsume(items, batchSize, consumer);
    }

    /**
     * 逐个处理，每 batchSize 个一批，返回各项结果(按输入顺序)
     */
    public static <T, R> List<R> handle(Collection<T> items, Function<T, R> handler, int batchSize) {
        List<R> results = new ArrayList<>(items.size());
        // Results are appended in the order batchConsume supplies items.
        batchConsume(items, batchSize, batch -> batch.forEach(item -> results.add(handler.apply(item))));
        return results;
    }

    /**
     * 不超过 threshold 条时一次处理；否则按 batchSize 分批，CPU 场景各批并行(maxParallel 仅为并行度提示)，
     * 结果按批次顺序合并，与输入顺序一致
     */
    public static <T, R> List<R> batchHandle(List<T> items, int threshold, int batchSize, Function<List<T>, List<R>> handler,
                                             Integer maxParallel, Scene scene) {
        // At or below the threshold the handler runs once: 800 items with threshold 1000 give one
        // call on the whole list.
        if (items.size() <= threshold) {
            return new ArrayList<>(handler.apply(items));
        }
        List<List<T>> batches = new ArrayList<>();
        batchConsume(items, batchSize, batches::add);
        // A parallel stream keeps encounter order when collected to a list, so CPU batches may run
        // concurrently and their results still line up with the input; IO batches run one after
        // another.
        List<List<R>> batchResults = scene == Scene.CPU
                ? batches.parallelStream().map(handler).collect(Collectors.toList())
                : batches.stream().map(handler).collect(Collectors.toList());
        List<R> results = new ArrayList<>(items.size());
        batchResults.forEach(results::addAll);
        return results;
    }
}
