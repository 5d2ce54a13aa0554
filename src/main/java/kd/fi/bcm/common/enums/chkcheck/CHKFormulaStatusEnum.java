/*
 * Maps the enabled and disabled formula states to the codes "1" and "0".
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽公式状态，index 为 status 字段取值
 */
public enum CHKFormulaStatusEnum {

	enable("1"), disable("0");

	private final String index;

	CHKFormulaStatusEnum(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}
}
