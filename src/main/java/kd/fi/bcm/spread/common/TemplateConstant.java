/*
 * Holds field names shared by template code; the class cannot be instantiated.
 */
package kd.fi.bcm.spread.common;

/**
 * 模板相关字段名
 */
public class TemplateConstant {

	/** 上级（模板目录的上级目录字段） */
	public static final String PARENT = "parent";

	private TemplateConstant() {
	}
}
