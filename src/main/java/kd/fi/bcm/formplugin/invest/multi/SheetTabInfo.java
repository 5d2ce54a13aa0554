/*
 * Tab descriptor for work sheets, plus a converter that builds a sheet tab from a report tab with
 * the same key, name, sheet and template ids, filters and selection.
 */
package kd.fi.bcm.formplugin.invest.multi;

import java.util.Iterator;
import java.util.Map;

import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;

/**
 * 底稿多页签的页签信息：一个页签一张底稿（报表 id 为底稿 id，模板 id 为底稿模板 id）
 */
public class SheetTabInfo extends ReportTabInfo {

	private static final long serialVersionUID = 1L;

	public SheetTabInfo(String tabKey, String tabName, Object reportId, Object templateId) {
		super(tabKey, tabName, reportId, templateId);
	}

	/** 按报表页签建底稿页签（页签键、名称、底稿、模板与页面维度相同） */
	public static SheetTabInfo of(ReportTabInfo tab) {
		if (tab instanceof SheetTabInfo) {
			// A tab that is already a sheet tab is returned as the same object, not a copy.
			return (SheetTabInfo) tab;
		}
		SheetTabInfo sheetTab = new SheetTabInfo(tab.getTabKey(), tab.getTabName(), tab.getReportId(), tab.getTemplateId());
		// Copies each page-dimension filter entry by its key.
		for (Iterator<Map.Entry<String, Map<String, Object>>> it = tab.filterIterator(); it.hasNext();) {
			Map.Entry<String, Map<String, Object>> e = it.next();
			sheetTab.putFilter(e.getKey(), e.getValue());
		}
		// The selection state is carried over so that the converted tab can still be found as the
		// current tab.
		sheetTab.setSelected(tab.isSelected());
		return sheetTab;
	}
}
