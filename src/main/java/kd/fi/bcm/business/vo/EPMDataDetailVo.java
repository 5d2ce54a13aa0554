/*
 * Immutable serializable holder of one field's code, display label and data type, collected in an
 * EPMDataVo's details.
 */
package kd.fi.bcm.business.vo;

import java.io.Serializable;

/**
 * 易搬快传数据模型的一个字段：字段编码、显示名与数据类型
 */
public class EPMDataDetailVo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All three fields are final and set only by the constructor.
	 */
	private final String field;
	private final String label;
	private final String dataType;

	public EPMDataDetailVo(String field, String label, String dataType) {
		this.field = field;
		this.label = label;
		this.dataType = dataType;
	}

	public String getField() {
		return field;
	}

	public String getLabel() {
		return label;
	}

	public String getDataType() {
		return dataType;
	}
}
