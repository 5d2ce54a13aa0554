/*
 * Base of every page field element; subclasses supply only the control and usually the name. A
 * value is kept in two places: the field, and, when a page cache is passed, serialized bytes under
 * a key derived from the sign. Reads prefer the cache when one is given, so the field copy serves
 * only callers without a cache. The remaining fields hold layout and display settings with plain
 * accessors.
 */
package kd.fi.bcm.business.page.model;

import java.io.Serializable;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 动态界面上的一个字段元素：标识(sign)即控件与属性的 key，取值缓存在页面缓存中
 */
public abstract class Element implements Serializable, PageBasicInfo {

	private static final long serialVersionUID = 1L;

	/**
	 * The prefix keeps element values apart from other page cache entries: sign "org" is stored
	 * under "bcm_page_ele_org".
	 */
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

	/** 元素自己记住的值（随页面保存）；不给页面缓存时读它 */
	private Object value;

	public Object getValue(IPageCache pageCache) {
		if (pageCache == null) {
			return value;
		}
		// With a cache, only the cached bytes are read and the field is ignored, so a value set
		// without a cache is not seen here.
		return ObjectSerialUtil.deSerializedBytes(pageCache.get(VALUE_PREFIX + sign));
	}

	public void setValue(IPageCache pageCache, Object value) {
		// The field is updated even when a cache is given, so a later read without a cache sees
		// the same value.
		this.value = value;
		if (pageCache == null) {
			return;
		}
		if (value == null) {
			// A null value removes the entry instead of storing a serialized null.
			pageCache.remove(VALUE_PREFIX + sign);
		} else {
			pageCache.put(VALUE_PREFIX + sign, ObjectSerialUtil.toByteSerialized(value));
		}
	}

	private Area area;
	protected String number;
	private java.util.Map<String, Object> userObject;
	private kd.bos.dataentity.entity.LocaleString width;
	private kd.bos.dataentity.entity.LocaleString labelWidth;
	private kd.bos.dataentity.entity.LocaleString height;
	/**
	 * Starts as an empty Style, so getStyle is non-null until setStyle replaces it.
	 */
	private kd.bos.metadata.form.Style style = new kd.bos.metadata.form.Style();
	private int fontSize;
	private String fieldTextAlign;
	/**
	 * Labels and titles show by default; the other flags start false and the numbers start at 0.
	 */
	private boolean showLabel = true;
	private boolean mustInput;
	private String lock;
	private int fieldStyle;
	private boolean showTitle = true;

	/** 元素的显示名称 */
	public String getName() {
		// Returns null here; subclasses with a label override it.
		return null;
	}

	/** 所在区域 */
	public Area getArea() {
		return area;
	}

	public void setArea(Area area) {
		this.area = area;
	}

	/** 元素对应的维度（或字段）编码 */
	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void addUserObject(String key, Object value) {
		// The map is created on first use, so elements without user objects carry none.
		if (userObject == null) {
			userObject = new java.util.HashMap<>(4);
		}
		userObject.put(key, value);
	}

	public Object getUserObject(String key) {
		return userObject == null ? null : userObject.get(key);
	}

	public kd.bos.dataentity.entity.LocaleString getWidth() {
		return width;
	}

	public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
		this.width = width;
	}

	public kd.bos.dataentity.entity.LocaleString getLabelWidth() {
		return labelWidth;
	}

	public void setLabelWidth(kd.bos.dataentity.entity.LocaleString labelWidth) {
		this.labelWidth = labelWidth;
	}

	public kd.bos.dataentity.entity.LocaleString getHeight() {
		return height;
	}

	public void setHeight(kd.bos.dataentity.entity.LocaleString height) {
		this.height = height;
	}

	public kd.bos.metadata.form.Style getStyle() {
		return style;
	}

	public void setStyle(kd.bos.metadata.form.Style style) {
		this.style = style;
	}

	public int getFontSize() {
		return fontSize;
	}

	public void setFontSize(int fontSize) {
		this.fontSize = fontSize;
	}

	public String getFieldTextAlign() {
		return fieldTextAlign;
	}

	public void setFieldTextAlign(String fieldTextAlign) {
		this.fieldTextAlign = fieldTextAlign;
	}

	public boolean isShowLabel() {
		return showLabel;
	}

	public void setShowLabel(boolean showLabel) {
		this.showLabel = showLabel;
	}

	public boolean isMustInput() {
		return mustInput;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	public String getLock() {
		return lock;
	}

	public void setLock(String lock) {
		this.lock = lock;
	}

	/** 字段样式：0 为无边框 */
	public int getFieldStyle() {
		return fieldStyle;
	}

	public void setFieldStyle(int fieldStyle) {
		this.fieldStyle = fieldStyle;
	}

	public boolean isShowTitle() {
		return showTitle;
	}

	public void setShowTitle(boolean showTitle) {
		this.showTitle = showTitle;
	}

	public void setMustinput(Boolean mustInput) {
		// The Boolean overload treats null as false, so null and FALSE both clear mustInput.
		setMustInput(Boolean.TRUE.equals(mustInput));
	}

	private String labelDirection;

	public String getLabelDirection() {
		return labelDirection;
	}

	/** 标题方向，如 "v" 为标题在上 */
	public void setLabelDirection(String labelDirection) {
		this.labelDirection = labelDirection;
	}
}
