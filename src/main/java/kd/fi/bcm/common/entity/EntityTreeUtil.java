/*
 * Answers organization tree questions by querying the entity member tree directly.
 */
package kd.fi.bcm.common.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织树工具
 */
public class EntityTreeUtil {

    private EntityTreeUtil() {
    }

    /**
     * 共享组织是否属于给定合并方案(组织视图)：其上级组织在该方案下
     */
    public static boolean isBelongCurSchemeOfShareMem(long modelId, long schemeId, long memberId) {
        // The member is looked up by id and model together, so an id from another model is not
        // found and yields false; only the parent's scheme is read.
        DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "parent.cslscheme",
                new QFilter("id", "=", memberId).and("model", "=", modelId).toArray());
        // E.g. a member whose parent's scheme id is 100 belongs to scheme 100 and to no other
        // scheme.
        return member != null && member.getLong("parent.cslscheme") == schemeId;
    }
}
