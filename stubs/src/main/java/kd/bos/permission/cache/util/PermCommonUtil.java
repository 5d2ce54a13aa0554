// Stand-in for the platform's PermCommonUtil (kd.bos.permission.cache.util): turns data rules into query filters.
package kd.bos.permission.cache.util;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;

public class PermCommonUtil {

    private PermCommonUtil() {
    }

    /** The organisation field that permission checks use on the entity: none, the stand-in keeps no permission publishing data. */
    public static String getCheckPermOrg(MainEntityType entityType) {
        return null;
    }

    /** The rules' filter conditions (and-ed) as one QFilter; null when no rule has a condition. */
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult result, long userId, String appNum, String entityName) {
        QFilter all = null;
        for (DataRuleSingleResult rule : result.getSingleResultList()) {
            if (rule.getFilterJson() == null || rule.getFilterJson().trim().isEmpty()) {
                continue;
            }
            FilterCondition condition = SerializationUtils.fromJsonString(rule.getFilterJson(), FilterCondition.class);
            FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), condition, true);
            builder.buildFilter(true);
            QFilter f = builder.getQFilter();
            if (f != null) {
                all = all == null ? f : all.and(f);
            }
        }
        return all;
    }

    /** The filter with its properties as the entity's query takes them: the stand-in's are already so. */
    public static QFilter convertQFilter(String entityName, QFilter filter) {
        return filter;
    }
}
