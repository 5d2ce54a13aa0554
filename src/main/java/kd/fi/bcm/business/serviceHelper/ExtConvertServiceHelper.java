package kd.fi.bcm.business.serviceHelper;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.common.model.ResultBox;

/**
 * 拓展维数据模型的折算
 */
public class ExtConvertServiceHelper {

	private ExtConvertServiceHelper() {
	}

	/**
	 * 折算体系下启用且需折算（isconvert）的拓展模型的数据，结果数据为参与折算的模型数。
	 * 拓展模型的数据不存于体系立方体中，这里只确定参与折算的模型。
	 */
	public static ResultBox convertExtModels(ExecuteContext ctx, boolean single) {
		ResultBox box = ResultBox.of();
		int count = QueryServiceHelper.query("bcm_extendsmodel", "id", new QFilter[]{
				new QFilter("model", "=", ctx.getModel().getId()), new QFilter("enable", "=", Boolean.TRUE),
				new QFilter("isconvert", "=", Boolean.TRUE)}).size();
		box.setData(count);
		return box;
	}
	/**
	 * 业务分组的成员有变动：清除该分组的拓展折算缓存
	 */
	public static void clearExtGroupCache(Long modelId, long groupId) {
		kd.fi.bcm.common.cache.GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("ExtGroup_" + modelId + "_" + groupId);
	}
}
