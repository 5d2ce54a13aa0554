/*
 * Runs business rule calculation as a scheduled task: doOperation reads the plan's JSON parameter
 * setting, checks the executor's permission, resolves year and period, and turns the configured
 * entity and process selections into member ids. Entities are narrowed by write permission and
 * then by period status before BizRuleExecuteHelper runs the rules. Every failure stops the run
 * and returns false with a localized message, while success returns true with an empty message
 * set.
 */
package kd.fi.bcm.task.rulecalculate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.computing.BizRuleExecuteHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 规则计算执行
 */
public class RuleCalculateOperator extends AbstractScheduleOperator {


    /**
     * Messages are only added on failure paths, so a true result always carries an empty set.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> msgS = new HashSet<>(16);

        long modelId = planParam.getModelId();
        long executor = planParam.getExecutor();

        //转参数
        Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);

        // 检查执行人是否拥有操作权限
        OperatorHelper.checkPermission(modelId, "bcm_form_list", "4730fc9f000025ae", executor);

        long scenarioId = planParam.getScenarioId();
        //情景维成员num
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();

        // A missing year or period arrives as 0L and is handed to calYearAndPeriod with the
        // scenario number; the resolved pair then replaces both ids.
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        //期间ID
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;

        //多组织多过程的配置
        Object multiEntityObj = configMap.get("entity");
        Object multiProcessObj = configMap.get("process");
        // Entity and process must both be lists of selection maps, as sendConfig on the parameter
        // page writes them; any other shape, including a missing key, fails with the configuration
        // message.
        if (!(multiEntityObj instanceof List) || !(multiProcessObj instanceof List)) {
            msgS.add(ResManager.loadKDString("规则计算执行参数配置有误，请检查配置。",
                    "RuleCalculateOperator_0", "fi-bcm-formplugin",
                    new Object[0]));
            return Pair.onePair(false, msgS);
        }
        List<Map<String, String>> entityList = (List<Map<String, String>>) multiEntityObj;
        List<Map<String, String>> processList = (List<Map<String, String>>) multiProcessObj;
        if (CollectionUtils.isEmpty(entityList) || CollectionUtils.isEmpty(processList)) {
            msgS.add(ResManager.loadKDString("规则计算执行参数配置有误，请检查配置。",
                    "RuleCalculateOperator_0", "fi-bcm-formplugin",
                    new Object[0]));
            return Pair.onePair(false, msgS);
        }

        // 执行人是否有写入权限
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId,
                "bcm_entitymembertree", entityList);
        // memberIds is copied first because dealNoPermOrg works on it in place; any id still in
        // the copy but gone from memberIds is reported by its number, and the whole run fails.
        Set<Long> srcIds = new HashSet<>(memberIds);
        Set<String> noWritePermSet = new HashSet<>();
        OperatorHelper.dealNoPermOrg(modelId, memberIds);
        for (Long srcId : srcIds) {
            if (!memberIds.contains(srcId)) {
                noWritePermSet.add(MemberReader.findEntityMemberById(modelId, srcId).getNumber());
            }
        }
        if (!noWritePermSet.isEmpty()) {
            msgS.add(String.format(
                    ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5", "fi-bcm-formplugin", new Object[0]),
                    noWritePermSet));
            return Pair.onePair(false, msgS);
        }
        List<Long> entityIds = new ArrayList<>(memberIds);
        // 期间状态检查
        OperatorHelper.checkPeriodStatus(modelId, scenarioId, yearId, periodId, entityIds);
        // An empty list after the period check means no entity is left to calculate, which is
        // reported as an unopened period.
        if(CollectionUtils.isEmpty(entityIds)){
            msgS.add(ResManager.loadKDString("期间未开启。", "RuleCalculateOperator_2", "fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }

        // Processes are resolved only after every entity check has passed, and are then passed as
        // a list together with the final entity ids.
        Set<Long> processIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId,
                "bcm_processmembertree", processList);

        BizRuleExecuteHelper.executeBizRule(
                modelId, entityIds, scenarioId, yearId, periodId, new ArrayList<>(processIds));
        return Pair.onePair(true, msgS);
    }
}
