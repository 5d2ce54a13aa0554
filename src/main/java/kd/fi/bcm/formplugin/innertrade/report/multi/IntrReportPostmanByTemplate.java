/*
 * Postman for opening inter-company working papers by template; it passes the chosen dimension
 * values to the base class and adds read-only and consolidated-report flags.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * 按模板打开内部交易底稿：固定底稿模板，页签为各组织（页签键为组织 id）；
 * 另带只读（无数据权限）与合并底稿（按公式计算生成）标识
 */
public class IntrReportPostmanByTemplate extends AbstractReportPostman {

	private static final long serialVersionUID = 1L;

	/**
	 * Both flags default to false and are changed only through their setters.
	 */
	private boolean readonly;

	private boolean cslReport;

	public IntrReportPostmanByTemplate(Object templatePK, Object scenarioPK, Object yearPK, Object periodPK, Object currencyPK,
			Object modelPK) {
		// The arguments are reordered for the base constructor, with null in the sixth position.
		super(modelPK, scenarioPK, yearPK, periodPK, currencyPK, null, templatePK);
	}

	@Override
	public boolean isSortByEntity() {
		return false;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isCslReport() {
		return cslReport;
	}

	public void setCslReport(boolean cslReport) {
		this.cslReport = cslReport;
	}
}
