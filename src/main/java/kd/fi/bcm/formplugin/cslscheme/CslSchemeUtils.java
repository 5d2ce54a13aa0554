/*
 * Fills a form's consolidation-scheme field with the model's scheme flagged isdefault. Forms
 * without that field are left untouched.
 */
package kd.fi.bcm.formplugin.cslscheme;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.LongUtil;

/**
 * 合并方案（bcm_cslscheme）
 */
public class CslSchemeUtils {

	/**
	 * 界面有合并方案字段时，填入体系的默认方案（isdefault）；forceCover 为 false 时已有值不覆盖
	 */
	public static void setDefaultCslSchemeValue(String modelId, boolean forceCover, IFormView view) {
		// Forms whose data entity has no cslscheme property are skipped, so setValue never targets
		// a missing field.
		if (view.getModel().getDataEntityType() == null
				|| !view.getModel().getDataEntityType().getProperties().containsKey("cslscheme")) {
			return;
		}
		if (!forceCover && view.getModel().getValue("cslscheme") != null) {
			return;
		}
		DynamicObject scheme = QueryServiceHelper.queryOne("bcm_cslscheme", "id", new QFilter[] {
				new QFilter("model", "=", LongUtil.toLong(modelId)), new QFilter("isdefault", "=", true) });
		// When the model has no default scheme the field is set to null, which clears an existing
		// value when forceCover is true.
		view.getModel().setValue("cslscheme", scheme == null ? null : scheme.getLong("id"));
	}
}
