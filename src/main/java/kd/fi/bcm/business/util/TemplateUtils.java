/*
 * Expands template ids to every version in their groups, and forwards version resolution to
 * TemplateUtil.
 */
package kd.fi.bcm.business.util;

import java.util.Map;
import java.util.Set;

/**
 * 模板版本的取用（同 {@link TemplateUtil}）
 */
public class TemplateUtils {

    private TemplateUtils() {
    }

    /** 模板的各个版本（同一模板分组的模板，没有分组的只有自己） */
    public static java.util.Collection<Long> getAllVersionTemplateIds(Set<Long> templateIds) {
        // Starting from the given ids keeps ungrouped ids and ids not found in the query in the
        // result.
        Set<Long> ids = new java.util.HashSet<>(templateIds);
        Set<Long> groups = new java.util.HashSet<>();
        kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id,group",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "in", templateIds)}).forEach(t -> {
                    // Group 0 is skipped so ungrouped templates do not pull in each other.
                    if (t.getLong("group") != 0L) {
                        groups.add(t.getLong("group"));
                    }
                });
        if (!groups.isEmpty()) {
            kd.bos.servicehelper.QueryServiceHelper.query("bcm_templateentity", "id",
                    new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("group", "in", groups)})
                    .forEach(t -> ids.add(t.getLong("id")));
        }
        return ids;
    }

    /** 来源模板 id -> 该财年期间的生效版本 id */
    public static Map<Long, Long> getRightTplIdByVersioned(long modelId, long yearId, long periodId, Set<Long> tempIds) {
        // The primitive arguments are boxed when passed on.
        return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, tempIds);
    }
}
