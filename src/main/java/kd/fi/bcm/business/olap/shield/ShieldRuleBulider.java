/*
 * Finds or creates a model's aggregation shield rule for a comma-separated list of dimension
 * numbers, then assigns it to members. getShieldRule reuses a rule whose text matches exactly
 * within the model. save then replaces the member's assignments in that model, so callers obtain a
 * rule id first and pass it to save.
 */
package kd.fi.bcm.business.olap.shield;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 体系的汇总屏蔽规则（bcm_aggshieldrule，rule 为屏蔽的维度编码，逗号分隔）及其分配到的成员（bcm_aggshieldruledis）
 */
public class ShieldRuleBulider {

    private static final String RULE = "bcm_aggshieldrule";
    private static final String RULE_DIS = "bcm_aggshieldruledis";

    private final long modelId;

    public ShieldRuleBulider(String modelId) {
        // The model id arrives as text and must parse as a long, otherwise the constructor throws
        // NumberFormatException.
        this.modelId = Long.parseLong(modelId);
    }

    /**
     * 屏蔽这些维度的规则 id：体系已有相同内容的规则时取它，否则新建
     */
    public long getShieldRule(long dimensionId, String shields) {
        // Matching compares the exact string, so "a,b" and "b,a" are treated as different rules.
        DynamicObject rule = QueryServiceHelper.queryOne(RULE, "id",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("rule", "=", shields)});
        if (rule != null) {
            return rule.getLong("id");
        }
        DynamicObject newRule = BusinessDataServiceHelper.newDynamicObject(RULE);
        newRule.set("model", modelId);
        // The number joins the dimension id and the shield list with underscores: dimension 12
        // with "A,B" gives "SR12_A_B".
        newRule.set("number", "SR" + dimensionId + "_" + shields.replace(",", "_"));
        newRule.set("name", shields);
        newRule.set("rule", shields);
        SaveServiceHelper.save(new DynamicObject[]{newRule});
        return newRule.getLong("id");
    }

    /**
     * 成员改为分配该规则（先去掉成员原有的分配）；规则 id 为 0 时成员不再屏蔽
     */
    public void save(long dimensionId, long memberId, long ruleId) {
        java.util.List<Long> oldIds = new java.util.ArrayList<>(1);
        for (DynamicObject old : QueryServiceHelper.query(RULE_DIS, "id", new QFilter[]{new QFilter("member", "=", memberId),
                new QFilter("rule.model", "=", modelId)})) {
            oldIds.add(old.getLong("id"));
        }
        if (!oldIds.isEmpty()) {
            // Old assignments are deleted before the new one is added, so after save the member
            // holds no more than the single new assignment in this model.
            DeleteServiceHelper.delete(RULE_DIS, new QFilter[]{new QFilter("id", "in", oldIds)});
        }
        if (ruleId == 0L) {
            return;
        }
        DynamicObject dis = BusinessDataServiceHelper.newDynamicObject(RULE_DIS);
        dis.set("rule", ruleId);
        dis.set("member", memberId);
        SaveServiceHelper.save(new DynamicObject[]{dis});
    }
}
