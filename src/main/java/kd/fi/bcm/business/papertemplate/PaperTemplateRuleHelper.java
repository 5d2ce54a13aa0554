/*
 * Runs a paper template's business rules by passing the entity, scenario, fiscal year, period and
 * process values from dimValueMap to BizRuleExecuteHelper, then reports rule ids in the result
 * box. templateId, ruleType, executeType and extParam are accepted but not read.
 */
package kd.fi.bcm.business.papertemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateRuleTypeEnum;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 底稿模板的业务规则：按维度取值（组织、情景、财年、期间、过程）执行过程下启用的规则（BizRuleExecuteHelper）。
 * 规则表不按模板与执行时机登记，故模板、执行时机与执行范围不再细分。
 */
public class PaperTemplateRuleHelper {

    private PaperTemplateRuleHelper() {
    }

    /**
     * 返回的 data 为执行了的规则 id（Object[]，没有执行时为空数组）
     */
    public static ResultBox execBizRule(Long modelId, Long templateId, Map<String, Long> dimValueMap, PaperTemplateRuleTypeEnum ruleType,
            BizRuleExecuteTypeEnum executeType, Object extParam) {
        ResultBox box = ResultBox.of();
        Long entityId = dimValueMap.get(PresetConstant.ENTITY_DIM);
        Long processId = dimValueMap.get(PresetConstant.PROCESS_DIM);
        List<Object> ruleIds = new ArrayList<>(4);
        // Entity and process are both required; without either, nothing runs and data is an empty
        // array.
        if (entityId != null && processId != null) {
            int executed = BizRuleExecuteHelper.executeBizRule(modelId, Collections.singletonList(entityId), dimValueMap.get(PresetConstant.SCENE_DIM),
                    dimValueMap.get(PresetConstant.FY_DIM), dimValueMap.get(PresetConstant.PERIOD_DIM), Collections.singletonList(processId));
            // Only when the executor reports a positive count is bcm_bizrule queried, and data
            // then lists every enabled rule of the model for that process.
            if (executed > 0) {
                for (DynamicObject rule : QueryServiceHelper.query("bcm_bizrule", "id", new QFilter[] {new QFilter("model", "=", modelId),
                        new QFilter("enable", "=", Boolean.TRUE), new QFilter("process", "=", processId)})) {
                    ruleIds.add(rule.getLong("id"));
                }
            }
        }
        box.setData(ruleIds.toArray());
        return box;
    }
}
