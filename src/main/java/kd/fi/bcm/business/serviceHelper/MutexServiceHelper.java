/*
 * In-process edit locks kept in a static concurrent map. request claims a lock for the current
 * user, getLockInfo reads a copy of the holder's details, and release removes the lock. All three
 * build the same key from data key, entity and operation. Locks live only in this JVM's memory,
 * and a lock lasts until release is called.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 页面编辑锁（进程内）：锁键为 数据|实体|操作，锁信息记持有人 userid 与加锁时间
 */
public class MutexServiceHelper {

    /**
     * Shared by all threads of the process: maps each lock key to a map holding userid and
     * locktime.
     */
    private static final Map<String, Map<String, String>> LOCKS = new ConcurrentHashMap<>();

    private MutexServiceHelper() {
    }

    /**
     * Example: data 100, entity bcm_report and operation edit give "100|bcm_report|edit".
     */
    private static String key(String dataKey, String entity, String operation) {
        return dataKey + "|" + entity + "|" + operation;
    }

    /** 当前用户申请锁：没人持有或本人已持有时成功，他人持有时失败 */
    public static boolean request(String dataKey, String entity, String operation) {
        Map<String, String> info = new HashMap<>(4);
        info.put("userid", RequestContext.get().getUserId());
        info.put("locktime", String.valueOf(System.currentTimeMillis()));
        // putIfAbsent is atomic, so when two users race for a free key only one gets its info
        // stored.
        Map<String, String> held = LOCKS.putIfAbsent(key(dataKey, entity, operation), info);
        // When the caller already holds the lock this returns true but keeps the first locktime,
        // because the new info is not stored.
        return held == null || info.get("userid").equals(held.get("userid"));
    }

    /** 锁信息（userid、locktime）；没有锁时为 null */
    public static Map<String, String> getLockInfo(String dataKey, String entity, String operation) {
        Map<String, String> info = LOCKS.get(key(dataKey, entity, operation));
        // A copy is returned, so callers cannot change the stored lock info.
        return info == null ? null : new HashMap<>(info);
    }

    /** 释放锁，不论持有人；原来有锁时返回 true */
    public static boolean release(String dataKey, String entity, String operation) {
        return LOCKS.remove(key(dataKey, entity, operation)) != null;
    }
}
