/*
 * A named panel of page elements, kept in insertion order; addElement also links each element back
 * to this area, so an element can find where it sits.
 */
package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态界面上的一个区域（面板），按顺序放元素
 */
public class Area implements Serializable, PageBasicInfo {

	private static final long serialVersionUID = 1L;

	private final String sign;

	private final List<Element> elementList = new ArrayList<>();

	public Area(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Element> getElementListList() {
		return elementList;
	}

	public void addElement(Element element) {
		element.setArea(this);
		elementList.add(element);
	}

	/** 移除标识为 sign 的元素 */
	public void removeElememt(String sign) {
		// Removes every element whose sign matches and leaves each removed element's area link as
		// it was.
		elementList.removeIf(e -> e.getSign().equals(sign));
	}

	private kd.bos.dataentity.entity.LocaleString width;

	public kd.bos.dataentity.entity.LocaleString getWidth() {
		return width;
	}

	public void setWidth(kd.bos.dataentity.entity.LocaleString width) {
		this.width = width;
	}
}
