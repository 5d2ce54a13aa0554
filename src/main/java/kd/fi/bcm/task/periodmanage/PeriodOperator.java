/*
 * Runs a scheduled period-management operation for one plan: it reads the plan's JSON settings,
 * resolves the year and period, expands the configured entities into entity numbers, and hands
 * them with the operation type to PeriodSettingHelper.intelDispatchPeriodManage. doOperation
 * checks its inputs in a fixed order: settings present, optype not blank, permission check, entity
 * list present and not empty, resolved numbers not empty. At the first failure it returns false
 * with one message. getEntitySet adds filtering notes to the same msgs set, and that set is
 * returned on success as well as on failure.
 */
package kd.fi.bcm.task.periodmanage;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.scheme.DimensionScope;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * 期间管理智能调度执行器
 */
public class PeriodOperator extends AbstractScheduleOperator {

	@Override
	public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
		// Messages collected here are returned in every outcome, so warnings from getEntitySet
		// still reach the caller when the dispatch runs.
		Set<String> msgs = new HashSet<String>(16);
		if (planParam != null && !StringUtils.isBlank(planParam.getParamSetting())) {
			Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
			Long modelId = planParam.getModelId();
			Long scenarioId = planParam.getScenarioId();
			String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
			// A missing year or period key becomes 0 before calYearAndPeriod resolves the pair.
			Long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0l));
			Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0l));
			// An opType of "1" selects the first permission item in the check below; any other
			// non-blank value selects the second.
			String opType = configMap.get("optype") == null ? "" : configMap.get("optype").toString();
			if (StringUtils.isBlank(opType)) {
				msgs.add(ResManager.loadKDString("期间管理的执行参数操作选项为空，请检查配置。", "PeriodOperator_3", "fi-bcm-formplugin"));
				return Pair.onePair(false, msgs);
			}
			// 权限检查
			OperatorHelper.checkPermission(modelId, "bcm_periodsetting", "1".equals(opType) ? "13X5X/B5GMEL" : "13X5Z+VF3JD+", planParam.getExecutor());

			// 解析出来的年和期间
			Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
			// The resolved ids replace the configured ones, so entity filtering and the dispatch
			// both use the resolved year and period.
			yearId = yearAndPeriod.p1;
			periodId = yearAndPeriod.p2;

			Object multiEntityObj = configMap.get("entity");
			// A missing "entity" key gives null, which fails instanceof, so it reports the same
			// configuration error as a wrongly typed value.
			if (!(multiEntityObj instanceof List)) {
				msgs.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。", "PeriodOperator_2", "fi-bcm-formplugin"));
				return Pair.onePair(false, msgs);
			}
			List<Map<String, String>> multiEntitys = (List) multiEntityObj;
			if (CollectionUtil.isEmpty(multiEntitys)) {
				msgs.add(ResManager.loadKDString("期间管理的执行参数组织配置有误，请检查配置。", "PeriodOperator_2", "fi-bcm-formplugin"));
				return Pair.onePair(false, msgs);
			}
			// 解析组织编码
			Set<String> numbers = getEntitySet(modelId, scenarioId, yearId, periodId, multiEntitys, msgs);

			// This set is empty when every entity was dropped as disabled, lacking write
			// permission or unknown; msgs may already say which.
			if (CollectionUtils.isEmpty(numbers)) {
				msgs.add(ResManager.loadKDString("解析出来的组织编码为空，请检查执行参数的组织配置。", "PeriodOperator_1", "fi-bcm-formplugin"));
				return Pair.onePair(false, msgs);
			}

			// 执行调度
			PeriodSettingHelper.intelDispatchPeriodManage(modelId, numbers, scenarioId, yearId, periodId, opType);
			return Pair.onePair(true, msgs);
		}
		msgs.add(ResManager.loadKDString("期间管理的执行参数配置有误，请检查配置。", "PeriodOperator_4", "fi-bcm-formplugin"));
		return Pair.onePair(false, msgs);
	}

	/**
	 * Each item needs "id" and a numeric "scope". Integer.parseInt throws on a missing or
	 * non-numeric scope, and a repeated id keeps the scope of its last occurrence.
	 */
	private Set<String> getEntitySet(long modelId, Long scenarioId, Long yearId, Long periodId, List<Map<String, String>> multiEntitys, Set<String> msgs) {
		Map<Long, Integer> orgIdScopeMap = new HashMap<>(8);
		for (Map<String, String> item : multiEntitys) {
			orgIdScopeMap.put(LongUtil.toLong(item.get("id")), Integer.parseInt(item.get("scope")));
		}
		// The id-to-scope map is resolved against the model's "Entity" dimension, so each selected
		// member expands according to its scope into the ids returned next.
		DimensionScope ds = new DimensionScope(Long.toString(modelId), new SchemeContext(modelId).getDimensionByNumber("Entity"), orgIdScopeMap);
		// 获取Entity
		Set<Long> resSet = ds.getResolveScopeIds();

		// 过滤未启用的组织
		Pair<Set<Long>, String> effectiveEntityWithMsg = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, resSet);
		resSet = effectiveEntityWithMsg.p1;
		if (effectiveEntityWithMsg.p2 != null) {
			msgs.add(effectiveEntityWithMsg.p2);
		}

		// 过滤掉没有数据写入权限的组织
		Pair<Set<Long>, Set<String>> orgSetPair = OperatorHelper.dealNoPermOrg(modelId, resSet);
		// The message lists the entities the executor cannot write to, as reported in the second
		// element of the pair.
		if (!CollectionUtils.isEmpty((Collection) orgSetPair.p2)) {
			msgs.add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5", "fi-bcm-formplugin"), orgSetPair.p2));
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// Ids with no member in the model resolve to NotFoundTreeNode and are dropped without a
		// message; collecting into a set removes repeated numbers.
		return resSet.stream().map(e -> MemberReader.findEntityMemberById(modelNumber, e)).filter(e -> IDNumberTreeNode.NotFoundTreeNode != e).map(IDNumberTreeNode::getNumber)
				.collect(Collectors.toSet());
	}
}
