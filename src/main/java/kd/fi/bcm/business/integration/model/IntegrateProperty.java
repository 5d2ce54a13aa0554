/*
 * Describes one property of an integration object, which can be serialized. Its number, label and
 * type are fixed when it is built, and reference properties hold a single level of child
 * properties.
 */
package kd.fi.bcm.business.integration.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 集成对象的一个属性：编码（列名）、显示名、数据类型（小写），实体对象的引用属性带一层下级属性
 */
public class IntegrateProperty implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String propNumber;
	private final String propLabel;
	private final String dataType;
	/**
	 * The list is never null and starts empty. Callers fill it through getChildPropertyList, which
	 * returns this same mutable list.
	 */
	private final List<IntegrateProperty> childPropertyList = new ArrayList<>();

	public IntegrateProperty(String propNumber, String propLabel, String dataType) {
		this.propNumber = propNumber;
		this.propLabel = propLabel;
		this.dataType = dataType;
	}

	public String getPropNumber() {
		return propNumber;
	}

	public String getPropLabel() {
		return propLabel;
	}

	public String getDataType() {
		return dataType;
	}

	public List<IntegrateProperty> getChildPropertyList() {
		return childPropertyList;
	}
}
