/*
 * Runs the scheduled carry-forward step for one plan. It reads the JSON parameter settings, checks
 * the executor's permission, resolves the year and period, turns the configured entity list into
 * member ids and passes them to CarryServiceHelper.carryYear. Each configuration or permission
 * failure returns a false pair with a localized message, and nothing is carried. Success returns
 * true with an empty message set.
 */
package kd.fi.bcm.task.carryperiod;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.carry.CarryServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

import org.apache.commons.collections.CollectionUtils;

/**
 * 类的描述: 结转操作
 */
public class CarryPeriodOperator extends AbstractScheduleOperator {

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        Set<String> msgS = new HashSet<>(16);
        long modelId = planParam.getModelId();
        long executor = planParam.getExecutor();
        // The settings JSON uses the keys written by CarryPeriodPlugin.sendConfig: scenario, year,
        // period and entity.
        Map<String, Object> configMap = SerializationUtils.fromJsonString((planParam).getParamSetting(), Map.class);
        OperatorHelper.checkPermission(modelId, "bcm_carrylist", "/=NAF=U/PB06", executor);
        long scenarioId = planParam.getScenarioId();
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // A missing year or period becomes id 0, the same value sendConfig stores for an empty
        // field. Both ids are then replaced by the pair that calYearAndPeriod returns.
        long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
        long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        Object multiEntityObj = configMap.get("entity");
        // A missing or null entity entry also fails this check, because instanceof is false for
        // null.
        if (!(multiEntityObj instanceof List)) {
            msgS.add(ResManager.loadKDString("年初结转执行参数配置有误，请检查配置。","CarryPeriodOperator_0","fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }
        List<Map<String, String>> entityList = (List<Map<String, String>>) multiEntityObj;
        if (CollectionUtils.isEmpty(entityList)) {
            msgS.add(ResManager.loadKDString("年初结转执行参数配置有误，请检查配置。","CarryPeriodOperator_0","fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }
        Set<Long> memberIds = QueryMemberDetailsHelper.queryMemberIdsByListData(modelId, "bcm_entitymembertree", entityList);
        // The emptiness test after this call reports a data-permission problem, so it checks the
        // set as dealNoPermOrg leaves it.
        OperatorHelper.dealNoPermOrg(modelId, memberIds);
        if (CollectionUtils.isEmpty(memberIds)) {
            msgS.add(ResManager.loadKDString("执行智能调度的用户没有可执行组织的数据权限，请检查该用户的数据权限范围。","CarryPeriodOperator_1","fi-bcm-formplugin", new Object[0]));
            return Pair.onePair(false, msgS);
        }
        CarryServiceHelper.carryYear(modelId, scenarioId, yearId, periodId, memberIds);

        return Pair.onePair(true, msgS);
    }
}
