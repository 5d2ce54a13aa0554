/*
 * Defines the dimension system variables, each with a fixed negative id, a formula number and a
 * localized name, and answers whether an id or a number belongs to one. Report formulas offer only
 * $Cur, and adjustment entries offer only RelateEntity, each returned as a one-element immutable
 * list.
 */
package kd.fi.bcm.common.enums.dimension;

import kd.bos.dataentity.resource.ResManager;

/**
 * 维度系统变量：取值时按上下文换成实际成员；id 为变量在成员选择中的固定标识（负数，不与成员id重复）
 */
public enum SystemVarsEnum {

	CURRENT("-10", "$Cur", "当前成员"),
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
		// The resource key uses the ordinal, so reordering the constants changes which text loads;
		// for example, PR_NONE reads SystemVarsEnum_2.
		return ResManager.loadKDString(name, "SystemVarsEnum_" + ordinal(), "fi-bcm-common");
	}

	/**
	 * 报表取数公式可选的系统变量（编码）：取数时换成报表单元格上该维度的成员
	 */
	public static java.util.List<String> getReportVars() {
		return java.util.Collections.singletonList(CURRENT.number);
	}

	/**
	 * 调整分录可选的系统变量（编码）：关联组织
	 */
	public static java.util.List<String> getAdjustVars() {
		return java.util.Collections.singletonList(RELATE_ENTITY.number);
	}

	/**
	 * 编码是否为系统变量
	 */
	public static boolean isDimVarsByNumber(String number) {
		for (SystemVarsEnum var : values()) {
			// The match is exact: "$Cur" gives true, but "$cur" gives false.
			if (var.number.equals(number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * id 是否为系统变量
	 */
	public static boolean isDimVars(String id) {
		for (SystemVarsEnum var : values()) {
			// Compares id strings, so -10 must be passed as "-10".
			if (var.id.equals(id)) {
				return true;
			}
		}
		return false;
	}
}
