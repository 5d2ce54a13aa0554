/*
 * Tracks the open working paper tabs in opening order and the selected one by tab key; the
 * selection falls back to the first tab when none is valid, and closing the selected tab moves the
 * selection to the last one.
 */
package kd.fi.bcm.formplugin.innertrade.report.multi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 内部交易底稿多页签管理：打开的页签（按打开顺序）及当前选中页签
 */
public class IntrReportTabManager implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<IntrReportTabInfo> tabs = new ArrayList<>(8);

	private String selectTabKey;

	public List<IntrReportTabInfo> getTabs() {
		// Returns the live list, so changes made through it skip the duplicate-key check.
		return tabs;
	}

	public Iterator<IntrReportTabInfo> iterator() {
		return tabs.iterator();
	}

	public int getTabCount() {
		return tabs.size();
	}

	/**
	 * 加入页签；同键页签已存在时不加入，返回 false
	 */
	public boolean addReportTabInfo4List(IntrReportTabInfo tab) {
		// Keys are compared with equals on each stored key, so stored keys must not be null; a tab
		// with an existing key is refused.
		if (searchTab(tab.getTabKey()) != null) {
			return false;
		}
		return tabs.add(tab);
	}

	private IntrReportTabInfo searchTab(String tabKey) {
		for (IntrReportTabInfo tab : tabs) {
			if (tab.getTabKey().equals(tabKey)) {
				return tab;
			}
		}
		return null;
	}

	public IntrReportTabInfo getFirstReportTabInfo() {
		return tabs.isEmpty() ? null : tabs.get(0);
	}

	/** 选中指定页签；无此页签时不变 */
	public void setSelectReportTabInfo(String tabKey) {
		if (searchTab(tabKey) != null) {
			selectTabKey = tabKey;
		}
	}

	/** 当前选中页签；没有选中的页签时为第一个页签 */
	public IntrReportTabInfo getCurrSelectReportTabInfo() {
		// A stale selected key, for example one whose tab was removed through getTabs, also falls
		// back to the first tab.
		IntrReportTabInfo tab = selectTabKey == null ? null : searchTab(selectTabKey);
		return tab != null ? tab : getFirstReportTabInfo();
	}

	/** 关闭页签；关闭的是选中页签时，选中最后打开的页签 */
	public void releaseByKey(String tabKey) {
		// Removes every tab with that key; tabKey must not be null, since equals is called on it
		// below.
		tabs.removeIf(t -> t.getTabKey().equals(tabKey));
		if (tabKey.equals(selectTabKey)) {
			// Becomes null when no tabs remain, and getCurrSelectReportTabInfo then also returns
			// null.
			selectTabKey = getLastTabKey();
		}
	}

	/** 最后打开的页签键；没有页签时为 null */
	public String getLastTabKey() {
		return tabs.isEmpty() ? null : tabs.get(tabs.size() - 1).getTabKey();
	}

	public void releaseAll() {
		tabs.clear();
		selectTabKey = null;
	}
}
