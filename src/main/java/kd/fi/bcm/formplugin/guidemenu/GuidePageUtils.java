/*
 * Helpers for forms opened from the guide page: they detect that origin through a custom parameter
 * on the form or on its parent, then let ids passed as parameters take the place of the user's
 * usual selections. Throughout, a parameter that is missing, empty or 0 is treated as not passed.
 */
package kd.fi.bcm.formplugin.guidemenu;

import java.util.List;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.model.UserSelectModel;

/**
 * 从指引页打开的界面：参数 from_guide_page 标记来源，指引页选好的体系与维度成员（id）按 model、scenario、year、
 * period、entity、currency 等参数传入，优先于用户上次的选择
 */
public class GuidePageUtils {

	public static final String FROM_GUIDE_PAGE = "from_guide_page";

	public static boolean isFromGuide(IFormView view) {
		if (view == null) {
			return false;
		}
		// The form's own parameter is checked first, then one level up on the parent, so a child
		// of a form opened from the guide also counts; levels above the parent are not checked.
		if (view.getFormShowParameter().getCustomParam(FROM_GUIDE_PAGE) != null) {
			return true;
		}
		IFormView parent = view.getParentView();
		return parent != null && parent.getFormShowParameter().getCustomParam(FROM_GUIDE_PAGE) != null;
	}

	/**
	 * 报表填报页：从指引页打开时在页面缓存记下来源（关闭后回到指引页，不刷新报表列表）
	 */
	public static void afterCreateNewData4Rpt(IFormView view) {
		if (isFromGuide(view)) {
			view.getPageCache().put(FROM_GUIDE_PAGE, "true");
		}
	}

	/**
	 * Normalizes a parameter to a string: null, empty text and 0 all become null, so an unselected
	 * id of 0 behaves like a missing one; for example entity=0 returns null.
	 */
	private static String param(IFormView view, String key) {
		Object value = view.getFormShowParameter().getCustomParam(key);
		return value == null || "".equals(value.toString()) || "0".equals(value.toString()) ? null : value.toString();
	}

	/**
	 * 从指引页打开且传了体系时，按传入的参数组成的用户选择；否则 null
	 */
	public static UserSelectModel getUserSelectAfterCreateNewData(IFormView view) {
		// Without a model parameter no selection is built, even when other parameters are present.
		if (!isFromGuide(view) || param(view, "model") == null) {
			return null;
		}
		UserSelectModel select = new UserSelectModel();
		// Each of the remaining values may be null when its parameter was not passed.
		select.setModel(param(view, "model"));
		select.setScene(param(view, "scenario"));
		select.setYear(param(view, "year"));
		select.setPeriod(param(view, "period"));
		select.setOrg(param(view, "entity"));
		select.setCurrency(param(view, "currency"));
		select.setCslScheme(param(view, "cslscheme"));
		return select;
	}

	/**
	 * 从指引页打开且传了体系时，按参数填体系与各维度字段，返回 true；否则不动，返回 false
	 */
	public static boolean refreshBillByUserSelect4List(List<String> dimKeys, IFormView view) {
		if (!isFromGuide(view) || param(view, "model") == null) {
			return false;
		}
		// Long.valueOf throws NumberFormatException when a parameter is not a number.
		view.getModel().setValue("model", Long.valueOf(param(view, "model")));
		// The model id is also cached under KEY_MODEL_ID, and each dimension id under its own key,
		// so code that runs later can read them from the page cache.
		view.getPageCache().put("KEY_MODEL_ID", param(view, "model"));
		for (String key : dimKeys) {
			String id = param(view, key);
			// A dimension whose parameter is absent keeps its current value.
			if (id != null) {
				view.getModel().setValue(key, Long.valueOf(id));
				view.getPageCache().put(key, id);
			}
		}
		return true;
	}

	/**
	 * 组织树默认选中的组织：从指引页打开时取传入的 entity，否则取用户在该体系上次选中的组织（bcm_userselect），没有为 null
	 */
	public static String getUserSelectOrg(IFormView view, long userId, long modelId, boolean isCsl, boolean isDm) {
		// A passed entity wins; otherwise the user's last saved selection for this model is
		// queried.
		if (isFromGuide(view) && param(view, "entity") != null) {
			return param(view, "entity");
		}
		kd.bos.dataentity.entity.DynamicObject select = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_userselect", "entity",
				new kd.bos.orm.query.QFilter[] { new kd.bos.orm.query.QFilter("user", "=", userId).and("model", "=", modelId) });
		// A stored entity of 0 counts as no selection, so null is returned rather than the text 0.
		return select == null || select.getLong("entity") == 0L ? null : select.getString("entity");
	}

	/** 从指引页打开且传了模板目录（templatecatalog）时，模板只取该目录下的 */
	public static void filterCatalogTree(IFormView view, kd.bos.orm.query.QFilter filter) {
		String catalog = param(view, "templatecatalog");
		// The catalog is read before the guide check, but the condition is added only when both
		// hold.
		if (isFromGuide(view) && catalog != null) {
			filter.and(new kd.bos.orm.query.QFilter("templatecatalog", "=", Long.valueOf(catalog)));
		}
	}
}
