/*
 * Process-wide cache of the last sequence number handed out under each parent. The first request
 * for a parent reads the largest dseq from the entity named in the current import context, so that
 * context must already be set. Later requests just add one. clear must be called between imports,
 * or stale numbers carry over.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 一次引入中只读一次的数据：各上级下成员的最大序号（dseq）
 */
public class BatchImportReadOnlyCache {

    /** 上级 id -> 已分配的最大序号 */
    private static final Map<Long, Integer> MAX_SEQ = new ConcurrentHashMap<>(16);

    private BatchImportReadOnlyCache() {
    }

    /**
     * 上级下一个新成员的序号：首次取数据库中该上级下成员的最大序号，之后每次加一
     */
    public static int getNexMemberMaxSeq(long parentId) {
        // compute on a ConcurrentHashMap runs atomically per key, so parallel callers get distinct
        // numbers. If the stored maximum is 4, the first call returns 5 and the next returns 6.
        return MAX_SEQ.compute(parentId, (k, v) -> (v == null ? queryMaxSeq(parentId) : v) + 1);
    }

    private static int queryMaxSeq(long parentId) {
        // A parent with no children yields 0, so its first new child gets sequence 1.
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(ImportContextHolder.getEntityName(), "dseq",
                new QFilter[]{new QFilter("parent", "=", parentId)})) {
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }

    public static void clear() {
        MAX_SEQ.clear();
    }
}
