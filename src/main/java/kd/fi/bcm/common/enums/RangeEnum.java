/*
 * Maps member range values to localized names and resolves a range either by its int value or by
 * its text form.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 成员范围：value 为保存的范围值
 */
public enum RangeEnum {

	VALUE_10(10, "本身"),
	VALUE_20(20, "子代"),
	VALUE_30(30, "本身及子代"),
	VALUE_40(40, "后代"),
	VALUE_50(50, "本身及后代"),
	VALUE_60(60, "同级"),
	VALUE_90(90, "所有_仅明细成员"),
	VALUE_110(110, "所有_仅非明细成员"),
	VALUE_300(300, "全部"),
	VALUE_310(310, "仅本身");

	private final int value;

	private final String name;

	RangeEnum(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public int getValue() {
		return value;
	}

	public String getNumber() {
		return String.valueOf(value);
	}

	public String getName() {
		// The resource id comes from the value, so VALUE_50 loads "RangeEnum_50".
		return ResManager.loadKDString(name, "RangeEnum_" + value, "fi-bcm-common");
	}

	/**
	 * 范围的显示文字加在 sb 后，以“;”结尾，例如“华东(本身及后代);”
	 */
	public static void buildScopeShowName(StringBuilder sb, String memberName, int range) {
		// An unknown range resolves to VALUE_10, so the text shows the self range instead of
		// failing.
		sb.append(memberName).append('(').append(getRangeByVal(range).getName()).append(')').append(';');
	}

	/**
	 * 按范围值查找，找不到时为本身
	 */
	public static RangeEnum getRangeByVal(int value) {
		for (RangeEnum range : values()) {
			if (range.value == value) {
				return range;
			}
		}
		return VALUE_10;
	}

	/**
	 * 按编码查找，找不到时为 null
	 */
	public static RangeEnum getRangeByNumber(String number) {
		for (RangeEnum range : values()) {
			// Matches only the exact decimal text: "50" finds VALUE_50, while "050" or null gives
			// null.
			if (range.getNumber().equals(number)) {
				return range;
			}
		}
		return null;
	}
}
