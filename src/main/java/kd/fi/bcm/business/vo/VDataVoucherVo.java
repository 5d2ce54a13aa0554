/*
 * Data-model field column: its kind is V, its key is the field number, it has no dimension, and
 * its condition is plain text.
 */
package kd.fi.bcm.business.vo;

/**
 * 易搬快传数据模型的字段条件列（类别 V）：键为字段编码，条件为文本条件
 */
public class VDataVoucherVo extends VDataRowVo {

	private static final long serialVersionUID = 1L;

	public VDataVoucherVo(String number, String condition) {
		super(number, "", condition);
	}

	@Override
	protected String kind() {
		return "V";
	}
}
