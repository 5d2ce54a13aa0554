/*
 * Maps the import unit setting to its stored code and resolves a code back to a constant.
 */
package kd.fi.bcm.common.enums;

/**
 * Excel 报表导入的数据单位：按模板设置的单位，或不换算（元）
 */
public enum ImportDataUnitEnum {
	// 按模板的数据单位换算
	TEMPLATE("1"),
	// 不换算
	DEFUALT("0");

	private final String index;

	ImportDataUnitEnum(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}

	/** 未知取值按模板单位 */
	public static ImportDataUnitEnum getValueByIndex(String index) {
		for (ImportDataUnitEnum e : values()) {
			if (e.index.equals(index)) {
				return e;
			}
		}
		// Also reached for a null code, because equals(null) is false, so null yields TEMPLATE
		// just as "2" does.
		return TEMPLATE;
	}
}
