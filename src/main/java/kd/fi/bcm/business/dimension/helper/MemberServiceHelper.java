/*
 * Two member-tree lookups on a caller-named entity: one finds the base, non-shared member for a
 * filter, and the other finds the largest dseq among a parent's children within a model.
 */
package kd.fi.bcm.business.dimension.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 维度成员的查询
 */
public class MemberServiceHelper {

    private MemberServiceHelper() {
    }

    /**
     * 符合条件的非共享成员（组织可共享到多个上级下，共享出来的成员不算），没有时为 null
     */
    public static DynamicObject getBaseMember(String entityName, String fields, QFilter filter) {
        // The caller's filter is combined with storage type not 3, so shared copies are never
        // returned.
        return QueryServiceHelper.queryOne(entityName, fields,
                new QFilter[] { filter, new QFilter("storagetype", "!=", "3") });
    }

    /**
     * 上级成员下的最大序号（dseq）；没有下级时为 0
     */
    public static int getMaxSeqByParent(String entityName, long modelId, long parentId) {
        int max = 0;
        for (DynamicObject row : QueryServiceHelper.query(entityName, "dseq",
                new QFilter[] { new QFilter("model", "=", modelId), new QFilter("parent", "=", parentId) })) {
            // Starting at 0 makes an empty result give 0 and keeps negative dseq values from being
            // returned.
            max = Math.max(max, row.getInt("dseq"));
        }
        return max;
    }
}
