/*
 * Two constants name the kind of object a report tab loads.
 */
package kd.fi.bcm.formplugin.report.multi;

/**
 * 报表标签页加载的模型对象类型：模板或报表
 */
public enum ReportModelTypeEnum {
	TEMPLATE,
	REPORT;
}
