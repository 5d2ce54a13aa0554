/*
 * Keeps the templates that the given user may read or write, checking each template one by one
 * against its permission class within the chain's model. Each id costs one lookup of the class
 * relation and, when a class is set, one permission lookup.
 */
package kd.fi.bcm.business.papertemplate.filterchain.filter;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.papertemplate.filterchain.IPaperTmplFilter;
import kd.fi.bcm.business.papertemplate.filterchain.PaperTmplChainFilter;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;

/**
 * 按权限过滤：没有权限类的模板，或用户对其权限类有只读（2）、可写（3）权限的模板留下
 */
public class ReadOrWriteAuthFilter implements IPaperTmplFilter {

    private final long userId;

    public ReadOrWriteAuthFilter(long userId) {
        this.userId = userId;
    }

    @Override
    public Set<Long> filter(PaperTmplChainFilter chain, Set<Long> tmplIds) {
        Set<Long> result = new HashSet<>(tmplIds.size());
        for (Long id : tmplIds) {
            DynamicObject relation = PermClassEntityHelper.getPermissionClassEntity("bcm_papertemplate", id, chain.getModelId());
            // A missing relation, or class id 0, means the template is unrestricted, so it is kept
            // without a permission lookup.
            if (relation == null || relation.getLong("permclass.id") == 0L) {
                result.add(id);
                continue;
            }
            // Any other returned value, null included, drops the template.
            String perm = PermClassEntityHelper.getDataPermission(String.valueOf(userId), 1, String.valueOf(relation.getLong("permclass.id")),
                    String.valueOf(chain.getModelId()));
            if ("2".equals(perm) || "3".equals(perm)) {
                result.add(id);
            }
        }
        return result;
    }
}
