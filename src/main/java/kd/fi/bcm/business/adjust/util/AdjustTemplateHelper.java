/*
 * Clears cached template assignments for one scenario or for every scenario of a model, and loads
 * template models by id. Cache keys are the prefix, the model id and the scenario id joined by
 * underscores.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.adjust.model.CommonAdjustTemplateModel;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 调整分录模板：按体系、情景缓存的模板分配（模板 -> 组织）在公共缓存中，模板顺序或分配改变后清掉
 */
public class AdjustTemplateHelper {

	private static final String DISTRIBUTE_KEY = "adjusttemplate_distribute_";

	/** 某体系某情景下分配缓存的键 */
	private static String getDistributeCacheKey(Long modelId, Long sceneId) {
		// E.g. model 10 and scenario 20 give "adjusttemplate_distribute_10_20".
		return DISTRIBUTE_KEY + modelId + "_" + sceneId;
	}

	/** 清掉体系、情景下的模板分配缓存 */
	public static void clearDistributeMapFromAllCache(Long modelId, Long sceneId) {
		GlobalCacheServiceHelper.getCommonCache().invalidateByKey(getDistributeCacheKey(modelId, sceneId));
	}

	/** 清掉体系下所有情景的模板分配缓存 */
	public static void clearAllSceneTemplateCache(Long modelId) {
		// The trailing underscore stops model 1 from also clearing model 10's keys, because
		// "adjusttemplate_distribute_1_" is not a prefix of "adjusttemplate_distribute_10_20".
		GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(DISTRIBUTE_KEY + modelId + "_");
	}

	/** 体系下的通用分录模板（按 ids） */
	public static List<CommonAdjustTemplateModel> getTemplateListById(long modelId, List<Long> ids) {
		// Filtering on model as well as id skips ids from other models, so the list can be shorter
		// than ids. Its order follows what load returns, not the order of ids.
		DynamicObject[] templates = BusinessDataServiceHelper.load("bcm_papertemplate",
				"id,number,name,model,bussnesstype,data,commembentry.comdimension,commembentry.commembid",
				new QFilter("model", "=", modelId).and("id", "in", ids).toArray());
		List<CommonAdjustTemplateModel> models = new ArrayList<>(templates.length);
		for (DynamicObject template : templates) {
			models.add(CommonAdjustTemplateModel.of(template));
		}
		return models;
	}
}
