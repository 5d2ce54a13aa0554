/*
 * Names the two data model kinds and maps a dropdown value or category suffix to one of them.
 */
package kd.fi.bcm.business.formula.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 易搬快传的数据模型类型：value 为填写界面类型下拉的取值，type 为数据模型分类编码 "DataModel.&lt;type&gt;" 的后半
 */
public enum EPMDataTypeEnum {

	VOUCHER("voucher", "Voucher", "凭证"),
	BALANCE("balance", "Balance", "余额");

	private final String value;
	private final String type;
	private final String name;

	EPMDataTypeEnum(String value, String type, String name) {
		this.value = value;
		this.type = type;
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		// Resource keys depend on the ordinal, so constant order matters for translations.
		return ResManager.loadKDString(name, "EPMDataTypeEnum_" + ordinal(), "fi-bcm-business");
	}

	/** 按下拉取值（或分类编码）取；没有时抛出异常 */
	public static EPMDataTypeEnum getByValue(String value) {
		for (EPMDataTypeEnum e : values()) {
			// Either field matches ignoring case, so "VOUCHER" and "Voucher" both give VOUCHER.
			// Null matches nothing and throws.
			if (e.value.equalsIgnoreCase(value) || e.type.equalsIgnoreCase(value)) {
				return e;
			}
		}
		throw new IllegalArgumentException("EPM data type: " + value);
	}
}
