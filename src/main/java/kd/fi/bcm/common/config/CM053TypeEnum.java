/*
 * One constant, EXCEPTION, carrying the string code "2" that getValue returns for comparing with
 * string type fields.
 */
package kd.fi.bcm.common.config;

/**
 * 情景设置（SceneSettingVo）的类型：例外情景不适用该参数
 */
public enum CM053TypeEnum {

	EXCEPTION("2");

	private final String value;

	CM053TypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
