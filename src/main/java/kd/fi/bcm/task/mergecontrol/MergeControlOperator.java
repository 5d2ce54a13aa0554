/*
 * Runs one scheduled merge for a single organisation and then waits for it to finish. doOperation
 * reads the JSON settings written by MergeControlParamPlugin.sendConfig and resolves the year and
 * period. It checks write permission, effectiveness and period status, and stops early with the
 * collected messages if no organisation is left. It then builds a FixedItem and a MergeCondition
 * and starts the merge through MergeControlHelper.execMerge. The progress record id returned by
 * that call is kept in progressId, so waitComplete must run afterwards on the same instance to
 * poll that record.
 */
package kd.fi.bcm.task.mergecontrol;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.allinone.service.MergeProgressHelper;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ProgressStatusEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.task.DispatchParamKeyConstant;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

/**
 * @description 智能合并执行器
 */
public class MergeControlOperator extends AbstractScheduleOperator {

	// 1分钟
	private static final int SLEEP_TIME = 1000 * 60;
	// 智能合并进度记录ID
	private Long progressId;

	/**
	 * Returns (success, messages), where messages gathers every warning along the way. Failures
	 * return false with their messages, except a missing organisation id, which throws.
	 */
	@Override
	public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
		Set<String> msgs = new HashSet<>(16);
		if (planParam == null || StringUtils.isBlank(planParam.getParamSetting())) {
			msgs.add(ResManager.loadKDString("智能合并执行参数配置有误，请检查配置。", "MergeControlOperator_2",
					"fi-bcm-formplugin", new Object[0]));
			return Pair.onePair(false, msgs);
		}
		// The keys read below are the same ones MergeControlParamPlugin.sendConfig writes: year,
		// period, mergeentity and the radio-group keys.
		Map<String, Object> configMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
		Long modelId = planParam.getModelId();
		Long scenarioId = planParam.getScenarioId();
		String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
		// A missing year or period becomes 0 here and is replaced at 63 by whatever
		// OperatorHelper.calYearAndPeriod resolves for the plan and scenario.
		Long yearId = LongUtil.toLong(configMap.getOrDefault("year", 0L));
		Long periodId = LongUtil.toLong(configMap.getOrDefault("period", 0L));
		OperatorHelper.checkPermission(modelId, "bcm_mergecontrol", "13X5UC=DY6XF", planParam.getExecutor());
		Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
		yearId = yearAndPeriod.p1;
		periodId = yearAndPeriod.p2;
		Long orgId = LongUtil.toLong(configMap.getOrDefault("mergeentity", 0L));
		// sendConfig writes 0 when no organisation was chosen, so both null and 0 mean "not
		// configured".
		if (orgId == null || orgId == 0L) {
			throw new KDBizException(ResManager.loadKDString("组织成员不存在。", "IntelligentMergeOperator_0", "fi-bcm-formplugin",
					new Object[0]));
		}
		Set<Long> orgSet = Sets.newHashSet(orgId);
		// Organisations the executor lacks rights to come back in p2 and are only reported as a
		// message; the run itself stops only if orgSet ends up empty.
		Pair<Set<Long>, Set<String>> orgSetPair = OperatorHelper.dealNoPermOrg(modelId, orgSet);
		if (!CollectionUtils.isEmpty(orgSetPair.p2)) {
			msgs.add(String.format(ResManager.loadKDString("执行人无组织成员%s写入权限，请联系管理员。", "Operator_5",
					"fi-bcm-formplugin", new Object[0]), orgSetPair.p2));
		}
		if (orgSet.isEmpty()) {
			return Pair.onePair(false, msgs);
		}
		// orgSet is replaced by the subset that is effective for the scenario, year and period.
		// Its message, like the period-status tip below, is kept but does not end the run unless
		// the set is empty.
		Pair<Set<Long>, String> effectiveEntityWithMsg = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
		orgSet = effectiveEntityWithMsg.p1;
		if (effectiveEntityWithMsg.p2 != null) {
			msgs.add(effectiveEntityWithMsg.p2);
		}
		String periodTip = OperatorHelper.checkPeriodStatusWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
		if (periodTip != null) {
			msgs.add(periodTip);
		}
		if (orgSet.isEmpty()) {
			return Pair.onePair(false, msgs);
		}

		// The lookup uses the configured orgId, not the filtered orgSet, so the merge targets that
		// single organisation.
		IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
		if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
			msgs.add(ResManager.loadKDString("组织不存在。", "IntelligentSchedulePlan_12",
					"fi-bcm-formplugin", new Object[0]));
			return Pair.onePair(false, msgs);
		}
		String modelNumber = MemberReader.findModelNumberById(modelId);
		// The scenario, year and period numbers are looked up through the model number rather than
		// the model id.
		FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber),
				SimpleItem.newOne(scenarioId, MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber()),
				SimpleItem.newOne(yearId, MemberReader.findFyMemberById(modelNumber, yearId).getNumber()),
				SimpleItem.newOne(periodId, MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber()),
				SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()));
		fixedItem.setOrg(SimpleItem.newOne(orgNode.getId(), orgNode.getNumber()));
		MergeCondition condition = getMergeCondition(configMap);
		ResultBox result = MergeControlHelper.execMerge(fixedItem, condition);
		String errorMsg = result.getMessageText();
		if (result.isNotSuccess()) {
			if (StringUtils.isNotEmpty(errorMsg)) {
				msgs.add(errorMsg);
			}
			return Pair.onePair(false, msgs);
		}
		// The progress id is stored only on success and only when the result carries data;
		// waitComplete later reads it.
		if (Objects.nonNull(result.getData())) {
			progressId = (Long) result.getData();
		}
		return Pair.onePair(true, msgs);
	}

	/**
	 * The merge scope is always 1. Each rule option comes from its radio-group key and falls back
	 * to 1 when that key is absent.
	 */
	private MergeCondition getMergeCondition(Map<String, Object> configMap) {
		MergeCondition condition = new MergeCondition();
		condition.setMergeScope(1);
		condition.setMergeCondition(getInt(configMap.get("mergeradiogroup"), 1));
		condition.setPcRuleCondition(getInt(configMap.get("pcradiogroup"), 1));
		condition.setEcRuleCondition(getInt(configMap.get("ecradiogroup"), 1));
		condition.setInterCheckCondition(getInt(configMap.get("chkradiogroup"), 1));
		condition.setInvElimCondition(getInt(configMap.get("rightoffsetgroup"), 1));
		condition.setCommonPaperElimCondition(getInt(configMap.get(DispatchParamKeyConstant.commonpapergroup), 1));
		condition.setIntrElimCondition(getInt(configMap.get(DispatchParamKeyConstant.intrgroup), 1));
		return condition;
	}

	/**
	 * The value is read through its string form, so a stored "2" or 2 gives 2 and null gives the
	 * default. Text that is not a number throws NumberFormatException.
	 */
	private int getInt(Object value, int defaultValue) {
		if (value == null) {
			return defaultValue;
		}
		return Integer.parseInt(value.toString());
	}

	@Override
	public Pair<Boolean, String> waitComplete(Long logId) {
		int i = 0;
		while (true) {
			DynamicObject mergeProgress = MergeProgressHelper.getMergeProgress(progressId);
			if (mergeProgress == null) {
				return Pair.onePair(Boolean.FALSE, "progressStatus is null");
			}
			String progressStatus = mergeProgress.getString("fstatus");
			if (Objects.equals(progressStatus, ProgressStatusEnum.SUCCESS.getCode())) {
				Date endTime = (Date) mergeProgress.getDate("endtime");
				return Pair.onePair(Boolean.TRUE, String.valueOf(endTime.getTime()));
			}
			// TERMING is treated as a final failure as well, so a run that is still terminating
			// ends the wait at once.
			if (Objects.equals(progressStatus, ProgressStatusEnum.FAIL.getCode())
					|| Objects.equals(progressStatus, ProgressStatusEnum.TERMING.getCode())
					|| Objects.equals(progressStatus, ProgressStatusEnum.TERMINATION.getCode())) {
				return Pair.onePair(Boolean.FALSE, progressStatus);
			}
			// The counter starts at 0 and grows after each non-final check, so the 31st check
			// returns "time over!". That gives at most 31 checks and 30 one-minute sleeps, about
			// 30 minutes.
			if (++i > 30) {
				progressStatus = "time over!";
				return Pair.onePair(Boolean.FALSE, progressStatus);
			}
			try {
				Thread.sleep(SLEEP_TIME);
			} catch (InterruptedException e) {
				// An interrupted sleep ends the wait by wrapping the InterruptedException in a
				// KDBizException, whose error code text is the exception's rendered form.
				throw new KDBizException(e, new ErrorCode("", ThrowableHelper.toString(e)), new Object[0]);
			}
		}
	}

}
