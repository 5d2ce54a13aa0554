/*
 * Looks up data-lock settings for a model and scenario: the plan, the stages enabled for the
 * scenario, a single stage, and whether the locks for a period are archived. getDataLockPlanInfo
 * pairs the first plan with stages drawn from DataLockHelper, and isLockArchive converts ids to
 * member numbers before asking LockScopeServiceHelper.
 */
package kd.fi.bcm.business.dimension.datalock;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;

/**
 * 数据锁定的阶段
 */
public class StageServiceHelper {

	/**
	 * 情景的数据锁定方案（按顺序号第一个，无方案为 0）及情景启用的阶段（id, 编码, 名称）
	 */
	public static Pair<Long, List<Tuple<Long, String, String>>> getDataLockPlanInfo(long modelId, long sceneId, long yearId, long periodId) {
		List<Tuple<Long, String, String>> stages = new ArrayList<>();
		// The query is ordered by dseq and limited to one row, so findFirst yields the plan with
		// the lowest sequence, or null.
		DynamicObject plan = QueryServiceHelper.query("bcm_datalockplanentity", "id",
				new QFilter("model", "=", modelId).and("scenario", "=", sceneId).toArray(), "dseq", 1).stream().findFirst().orElse(null);
		if (plan == null) {
			// Without a plan the id is 0 and the stage list stays empty; stages are not read.
			return Pair.onePair(0L, stages);
		}
		// getSceneEnableStages covers the whole model, so stages of other scenarios are dropped
		// here by scenario id.
		for (DynamicObject stage : DataLockHelper.getSceneEnableStages(modelId).values()) {
			if (stage.getLong("scenario.id") == sceneId) {
				stages.add(Tuple.create(stage.getLong("id"), stage.getString("number"), stage.getString("name")));
			}
		}
		return Pair.onePair(plan.getLong("id"), stages);
	}

	/** 情景启用的阶段（id, number, name），按编码排序 */
	public static kd.bos.dataentity.entity.DynamicObjectCollection queryModelSceneStages(long modelId, long sceneId) {
		return QueryServiceHelper.query("bcm_datalockscene", "id,number,name,stage",
				new QFilter("model", "=", modelId).and("scenario", "=", sceneId).toArray(), "number,stage");
	}

	/** 阶段（id, number, name, scenario），不存在时为 null */
	public static DynamicObject getStageById(long stageId) {
		return QueryServiceHelper.queryOne("bcm_datalockscene", "id,number,name,scenario",
				new QFilter("id", "=", stageId).toArray());
	}

	/** 情景、财年、期间下的锁定记录是否已归档 */
	public static boolean isLockArchive(Long modelId, Long sceneId, Long yearId, Long periodId) {
		// Each member lookup's result is dereferenced directly, so every id must resolve to a
		// member of the model.
		return LockScopeServiceHelper.isExistArchiving(modelId, kd.fi.bcm.common.cache.MemberReader.findScenaMemberById(modelId, sceneId).getNumber(),
				kd.fi.bcm.common.cache.MemberReader.findFyMemberById(modelId, yearId).getNumber(),
				kd.fi.bcm.common.cache.MemberReader.findPeriodMemberById(modelId, periodId).getNumber());
	}
}
