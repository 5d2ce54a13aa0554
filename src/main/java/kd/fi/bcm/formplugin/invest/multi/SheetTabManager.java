/*
 * Report tab manager that holds only sheet tabs: each added tab is converted through
 * SheetTabInfo.of, which lets the current-tab getter cast its result.
 */
package kd.fi.bcm.formplugin.invest.multi;

import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;

/**
 * 底稿多页签管理：页签均为底稿页签
 */
public class SheetTabManager extends ReportTabManager {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean addReportTabInfo4List(ReportTabInfo tab) {
		return super.addReportTabInfo4List(SheetTabInfo.of(tab));
	}

	@Override
	public SheetTabInfo getCurrSelectReportTabInfo() {
		return (SheetTabInfo) super.getCurrSelectReportTabInfo();
	}
}
