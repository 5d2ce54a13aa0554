/*
 * Maps data-permission levels to integer values and resolves a value back to a level.
 */
package kd.fi.bcm.common.enums;

/**
 * 成员数据权限：无权限、只读、读写，value 为成员权限表 perm 字段的取值
 */
public enum PermEnum {

	NOPERM(0), READONLY(1), READWRITE(2);

	private final int value;

	PermEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public static PermEnum getPermEnum(int value) {
		for (PermEnum perm : values()) {
			if (perm.value == value) {
				return perm;
			}
		}
		// Any value other than 0, 1 or 2 falls back to NOPERM.
		return NOPERM;
	}
}
