package kd.fi.bcm.business.page.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态界面上的一个区域（面板），按顺序放元素
 */
public class Area implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String sign;

	private final List<Element> elementList = new ArrayList<>();

	public Area(String sign) {
		this.sign = sign;
	}

	public String getSign() {
		return sign;
	}

	public List<Element> getElementListList() {
		return elementList;
	}

	public void addElement(Element element) {
		elementList.add(element);
	}
}
