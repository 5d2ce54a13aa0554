package kd.fi.bcm.business.page.model;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 动态界面上的一个字段元素：标识(sign)即控件与属性的 key，取值缓存在页面缓存中
 */
public abstract class Element implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String VALUE_PREFIX = "bcm_page_ele_";

	protected final String sign;

	protected Element(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}

	/**
	 * 元素在界面上的控件
	 */
	public abstract Control getControl(IFormView view);

	public Object getValue(IPageCache pageCache) {
		return ObjectSerialUtil.deSerializedBytes(pageCache.get(VALUE_PREFIX + sign));
	}

	public void setValue(IPageCache pageCache, Object value) {
		if (value == null) {
			pageCache.remove(VALUE_PREFIX + sign);
		} else {
			pageCache.put(VALUE_PREFIX + sign, ObjectSerialUtil.toByteSerialized(value));
		}
	}
}
