/*
 * Maps the two apply scopes to the index strings stored in the applyscope field.
 */
package kd.fi.bcm.common.enums;

/**
 * 方案适用范围（applyscope）：仅自己、所有人
 */
public enum ApplyScopeEnum {

	SELF("1"), ALL("2");

	private final String index;

	ApplyScopeEnum(String index) {
		this.index = index;
	}

	public String getIndex() {
		return index;
	}
}
