/*
 * Keeps a page's report tabs in opening order with unique tab keys, and tracks the selection
 * through each tab's selected flag; lookups by key scan the list. The class is Serializable so the
 * whole manager can be written to a page cache.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 报表多页签管理：打开的页签（按打开顺序）及当前选中页签
 */
public class ReportTabManager implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * getTabs exposes this live list, and adding through it bypasses the duplicate-key check.
	 */
	private final List<ReportTabInfo> tabs = new ArrayList<>(8);

	public List<ReportTabInfo> getTabs() {
		return tabs;
	}

	public Iterator<ReportTabInfo> iterator() {
		return tabs.iterator();
	}

	/**
	 * 加入页签；同键页签已存在时不加入，返回 false
	 */
	public boolean addReportTabInfo4List(ReportTabInfo tab) {
		if (searchTab(tab.getTabKey()) != null) {
			return false;
		}
		return tabs.add(tab);
	}

	public ReportTabInfo searchTab(String tabKey) {
		for (ReportTabInfo tab : tabs) {
			if (tab.getTabKey().equals(tabKey)) {
				return tab;
			}
		}
		return null;
	}

	public ReportTabInfo getFirstReportTabInfo() {
		return tabs.isEmpty() ? null : tabs.get(0);
	}

	/** 选中指定页签（其余取消选中）；无此页签时不变 */
	public void setSelectReportTabInfo(String tabKey) {
		if (searchTab(tabKey) == null) {
			return;
		}
		// Every tab's flag is rewritten, so afterwards only the tabs with this key are selected.
		tabs.forEach(t -> t.setSelected(t.getTabKey().equals(tabKey)));
	}

	/** 当前选中页签；没有选中的页签时为第一个页签 */
	public ReportTabInfo getCurrSelectReportTabInfo() {
		for (ReportTabInfo tab : tabs) {
			if (tab.isSelected()) {
				return tab;
			}
		}
		return getFirstReportTabInfo();
	}

	/** 页签 tabKey 之前的一个页签键；它是第一个时为其后的一个，没有其它页签时为 null */
	public String getLastTabKey(String tabKey) {
		List<ReportTabInfo> tabs = getTabs();
		for (int i = 0; i < tabs.size(); i++) {
			if (tabs.get(i).getTabKey().equals(tabKey)) {
				// Example with tabs [A, B, C]: B gives A, and A gives B; a lone [A] gives null,
				// and an unknown key gives null.
				return i > 0 ? tabs.get(i - 1).getTabKey() : tabs.size() > 1 ? tabs.get(1).getTabKey() : null;
			}
		}
		return null;
	}

	public void removeTab(String tabKey) {
		// Removes every tab with this key; an unknown key changes nothing.
		tabs.removeIf(t -> t.getTabKey().equals(tabKey));
	}

	public void releaseAll() {
		tabs.clear();
	}
}
