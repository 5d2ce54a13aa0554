/*
 * Gets report template models through the report cache, clears cached template models by key, and
 * loads template rows through the platform's cache-aware loader.
 */
package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 报表模板
 */
public class TemplateServiceHelper {

	/** 模板模型缓存键前缀：bcm_templatemodel_体系id_模板id */
	public static final String TEMPLATE_MODEL_CACHE = "bcm_templatemodel_";

	/**
	 * 按模板 id 取模板模型（同一线程内取过的不再查库），模板不存在时为 null
	 */
	public static kd.fi.bcm.business.template.model.TemplateModel getTemplateModelById(long templateId) {
		java.util.List<kd.fi.bcm.business.template.model.TemplateModel> list = kd.fi.bcm.business.reportlist.cache.ReportRedisCache
				.queryTemplateModelFromCache(java.util.Collections.singleton(templateId), 0L, true);
		// An empty result from the cache query means the template was not found, and null is
		// returned.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 清除体系下这些模板的模板模型缓存
	 */
	public static void removeTemplateModelCacheByIds(long modelId, Object[] templateIds) {
		for (Object id : templateIds) {
			// The key joins prefix, model id and template id; for example, model 11 and template
			// 22 give "bcm_templatemodel_11_22".
			GlobalCacheServiceHelper.getCommonCache().invalidateByKey(TEMPLATE_MODEL_CACHE + modelId + "_" + id);
		}
	}

	/** 模板行：模板 id -> 模板（bcm_templateentity） */
	public static java.util.Map<Object, kd.bos.dataentity.entity.DynamicObject> getTemplates(Object[] templateIds) {
		// The returned map is keyed by template id.
		return kd.bos.servicehelper.BusinessDataServiceHelper.loadFromCache(templateIds, "bcm_templateentity");
	}
}
