/*
 * Maps each formula data type code to its data source value; CM and CM_ETX share source "1".
 */
package kd.fi.bcm.business.formula.enums;

/**
 * 取数公式的取数类型：code 写在公式文本里，val 为对应的数据来源（DataSourceTypeEnum 的 type）
 */
public enum VDataTypeEnum {

	/** 合并体系多维数据 */
	CM("CM", "1"),
	/** 合并体系拓展数据（拓展余额表） */
	CM_ETX("CM_EXT", "1"),
	/** 报表体系多维数据 */
	RPT("RPT", "2"),
	/** 预算体系数据集 */
	EB("EB", "3"),
	/** 集成对象 */
	ISC("ISC", "4"),
	/** 易搬快传数据模型 */
	EPM("EPM", "5");

	private final String code;
	private final String val;

	VDataTypeEnum(String code, String val) {
		this.code = code;
		this.val = val;
	}

	public String getCode() {
		return code;
	}

	public String getVal() {
		return val;
	}

	/** 按公式中的类型编码取；没有时抛出异常 */
	public static VDataTypeEnum getByCode(String code) {
		for (VDataTypeEnum e : values()) {
			// Lookup is by code, not by constant name, and ignores case: "cm_ext" gives CM_ETX.
			// Unknown or null codes throw.
			if (e.code.equalsIgnoreCase(code)) {
				return e;
			}
		}
		throw new IllegalArgumentException("V_DATA: unknown type " + code);
	}
}
