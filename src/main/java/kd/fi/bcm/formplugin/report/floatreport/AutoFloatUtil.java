package kd.fi.bcm.formplugin.report.floatreport;

import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;

/**
 * 自动浮动
 */
public class AutoFloatUtil {

	/** 模板备选浮动缓存键前缀：bcm_alternatefloat_体系id_模板id */
	public static final String ALTERNATE_FLOAT_CACHE = "bcm_alternatefloat_";

	/**
	 * 清除这些模板的备选浮动缓存
	 */
	public static void clearTemplateAlternateFloatCache(long modelId, Object[] templateIds) {
		for (Object id : templateIds) {
			GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey(ALTERNATE_FLOAT_CACHE + modelId + "_" + id);
		}
	}
}
