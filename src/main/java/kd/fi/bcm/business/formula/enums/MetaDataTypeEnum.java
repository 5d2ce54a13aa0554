/*
 * Names the two integration object kinds, with localized labels and lookup by type.
 */
package kd.fi.bcm.business.formula.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 集成对象的类型：实体对象（属性可带一层下级属性）或数据表（平铺的列）
 */
public enum MetaDataTypeEnum {

	ENTITY("ENTITY", "实体对象"),
	TABLE("TABLE", "数据表");

	private final String type;
	private final String name;

	MetaDataTypeEnum(String type, String name) {
		this.type = type;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		// Keys use the ordinal, so constant order fixes each label.
		return ResManager.loadKDString(name, "MetaDataTypeEnum_" + ordinal(), "fi-bcm-business");
	}

	/** 没有时为 null */
	public static MetaDataTypeEnum getByType(String type) {
		for (MetaDataTypeEnum e : values()) {
			// Matching is case-sensitive, so "entity" finds nothing and returns null.
			if (e.type.equals(type)) {
				return e;
			}
		}
		return null;
	}
}
