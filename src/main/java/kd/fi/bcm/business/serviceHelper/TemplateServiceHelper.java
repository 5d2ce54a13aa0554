package kd.fi.bcm.business.serviceHelper;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 报表模板
 */
public class TemplateServiceHelper {

	/** 模板模型缓存键前缀：bcm_templatemodel_体系id_模板id */
	public static final String TEMPLATE_MODEL_CACHE = "bcm_templatemodel_";

	/**
	 * 清除体系下这些模板的模板模型缓存
	 */
	public static void removeTemplateModelCacheByIds(long modelId, Object[] templateIds) {
		for (Object id : templateIds) {
			GlobalCacheServiceHelper.getCommonCache().invalidateByKey(TEMPLATE_MODEL_CACHE + modelId + "_" + id);
		}
	}
}
