/*
 * Gives an operation result a code and a caption. getCode returns the constant name, and getName
 * loads the localised caption under a resource ID built from the ordinal.
 */
package kd.fi.bcm.common.enums.status;

import kd.bos.dataentity.resource.ResManager;

/**
 * 操作结果
 */
public enum ResultStatusEnum {

	SUCCESS("成功"), FAIL("失败");

	private final String name;

	ResultStatusEnum(String name) {
		this.name = name;
	}

	/** 结果码：常量名 */
	public String getCode() {
		return name();
	}

	public String getName() {
		return ResManager.loadKDString(name, "ResultStatusEnum_" + ordinal(), "fi-bcm-common");
	}
}
