/*
 * Integration-object property column: its kind is I, its key is the property number, it has no
 * dimension, and its condition is plain text.
 */
package kd.fi.bcm.business.vo;

/**
 * 集成对象的属性条件列（类别 I）：键为属性编码，条件为文本条件
 */
public class VDataIntegrateVo extends VDataRowVo {

	private static final long serialVersionUID = 1L;

	public VDataIntegrateVo(String number, String condition) {
		super(number, "", condition);
	}

	@Override
	protected String kind() {
		return "I";
	}
}
