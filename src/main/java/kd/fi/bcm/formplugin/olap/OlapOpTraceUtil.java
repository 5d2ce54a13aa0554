/*
 * Looks up, when tracing multi-dimensional data, the number of a business rule by its id within
 * one model.
 */
package kd.fi.bcm.formplugin.olap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 多维数据追溯
 */
public class OlapOpTraceUtil {

    private OlapOpTraceUtil() {
    }

    /**
     * 业务规则ID对应的规则编码，体系下没有该规则时为 null
     */
    public static String queryRule(long modelId, String ruleId) {
        // Both filters must match, so an id that belongs to another model also gives null.
        DynamicObject rule = QueryServiceHelper.queryOne("bcm_bizruleentity", "number",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("id", "=", LongUtil.toLong(ruleId))});
        return rule == null ? null : rule.getString("number");
    }
}
