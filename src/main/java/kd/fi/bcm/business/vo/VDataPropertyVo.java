/*
 * Dimension-property column of kind P whose key always joins the dimension and the property.
 */
package kd.fi.bcm.business.vo;

/**
 * 维度下级条件列（类别 P）：键为 维度.属性，属性为 name（名称）、number（编码）或自定义属性编码；条件为文本条件
 */
public class VDataPropertyVo extends VDataRowVo {

	private static final long serialVersionUID = 1L;

	private final String property;

	public VDataPropertyVo(String dimNum, String property, String condition) {
		super(dimNum, dimNum, condition);
		this.property = property;
	}

	@Override
	protected String kind() {
		return "P";
	}

	@Override
	protected String key() {
		// Example: dimension Entity and property name give the key "Entity.name".
		return getDimNum() + '.' + property;
	}

	public String getProperty() {
		return property;
	}
}
