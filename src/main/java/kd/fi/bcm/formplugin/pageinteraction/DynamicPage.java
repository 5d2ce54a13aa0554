/*
 * Lets a page keep the model of its dynamic layout in the page cache under one fixed key, written
 * and read back as bytes through ObjectSerialUtil.
 */
package kd.fi.bcm.formplugin.pageinteraction;

import kd.bos.form.IFormView;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 动态界面：界面由 Page 描述，Page 序列化保存在页面缓存中
 */
public interface DynamicPage {

	String PAGE_CACHE_KEY = "bcm_dynamic_page";

	default Page getPage(IFormView view) {
		return ObjectSerialUtil.deSerializedBytes(view.getPageCache().get(PAGE_CACHE_KEY));
	}

	default void setPage(IFormView view, Page page) {
		// Each call stores the whole page again, so changes to a Page returned by getPage are lost
		// unless setPage is called.
		view.getPageCache().put(PAGE_CACHE_KEY, ObjectSerialUtil.toByteSerialized(page));
	}

	/**
	 * 元素取值是否缓存在页面缓存中
	 */
	default boolean needCache() {
		return true;
	}
}
