package kd.fi.bcm.common.enums.dimension;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度系统变量：取值时按上下文换成实际成员；id 为变量在成员选择中的固定标识（负数，不与成员id重复）
 */
public enum SystemVarsEnum {

	CURRENT("-10", "Current", "当前成员"),
	RELATE_ENTITY("-20", "RelateEntity", "关联组织"),
	PR_NONE("-30", "PRNone", "<空>");

	private final String id;
	private final String number;
	private final String name;

	SystemVarsEnum(String id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return ResManager.loadKDString(name, "SystemVarsEnum_" + ordinal(), "fi-bcm-common");
	}

	/**
	 * id 是否为系统变量
	 */
	public static boolean isDimVars(String id) {
		for (SystemVarsEnum var : values()) {
			if (var.id.equals(id)) {
				return true;
			}
		}
		return false;
	}
}
