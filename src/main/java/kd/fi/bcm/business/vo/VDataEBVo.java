/*
 * Budget-system condition column whose key is the dimension number alone, or dimension.property
 * when a property is set.
 */
package kd.fi.bcm.business.vo;

/**
 * 预算体系数据集的条件列（类别 E）：键为维度，或 维度.name / 维度.number；维度列的条件为成员编码，逗号分隔
 */
public class VDataEBVo extends VDataRowVo {

	private static final long serialVersionUID = 1L;

	/** 维度列为 null */
	private final String property;

	public VDataEBVo(String dimNum, String property, String condition) {
		super(dimNum, dimNum, condition);
		this.property = property;
	}

	@Override
	protected String kind() {
		return "E";
	}

	@Override
	protected String key() {
		// Example: dimension Account with property name gives "Account.name", and with a null
		// property it gives "Account".
		return property == null ? getDimNum() : getDimNum() + '.' + property;
	}

	public String getProperty() {
		return property;
	}
}
