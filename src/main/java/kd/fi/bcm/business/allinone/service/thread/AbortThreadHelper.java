/*
 * Keeps a process-wide concurrent set of progress ids whose merge should stop. Callers add ids,
 * and running merges poll isAbort with their own progress id. Ids are only ever added here, so a
 * flag stays set for the rest of the JVM's life.
 */
package kd.fi.bcm.business.allinone.service.thread;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 合并线程的终止标记：合并执行时按进度id检查
 */
public class AbortThreadHelper {

    private static final Set<Long> ABORT_FLAGS = ConcurrentHashMap.newKeySet();

    private AbortThreadHelper() {
    }

    public static void setMergerProcessAbortFlag(Collection<Long> progressIds) {
        ABORT_FLAGS.addAll(progressIds);
    }

    public static boolean isAbort(Long progressId) {
        return ABORT_FLAGS.contains(progressId);
    }
}
