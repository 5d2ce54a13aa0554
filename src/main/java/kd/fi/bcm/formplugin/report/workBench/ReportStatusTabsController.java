/*
 * Keeps the status tab custom control in step with the plugin's report tabs. Each tab is sent as
 * its key, name and a status text read from the report entity. Selecting a status tab marks only
 * that report tab as selected, re-caches the tab manager and the last active key, switches the
 * report tab and sends a select command back. A close event from the control goes to the plugin's
 * tab closing. Every outgoing command has the same shape: a map of action and data set on the
 * control.
 */
package kd.fi.bcm.formplugin.report.workBench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.CustomEventArgs;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;

/**
 * 工作台的报表状态页签（自定义控件 customcontrolap）：每张报表一个页签，显示报表名称与编制状态；
 * 控件上点选、关闭页签的事件转为切换、关闭报表页签
 */
public class ReportStatusTabsController {

    /**
     * Page cache key under which the last active tab key is stored.
     */
    private static final String LAST_ACTIVE_TAB = "statustabs_lastactive";

    private final ReportWorkBenchPlugin plugin;

    public ReportStatusTabsController(ReportWorkBenchPlugin plugin) {
        this.plugin = plugin;
    }

    /** 记住最后激活的页签 */
    public void cacheLastActiveTab(String tabKey) {
        plugin.getPageCache().put(LAST_ACTIVE_TAB, tabKey);
    }

    /** 按当前的报表页签建状态页签 */
    public void initStatusTabs() {
        updateStatusTabs(plugin.getReportTabInfoManager().getTabs());
    }

    /** 选中状态页签 tabKey：报表页签随之切换 */
    public void statusTabSelected(String controlKey, String tabKey) {
        ReportTabManager tm = plugin.getReportTabInfoManager();
        // A null key, or a key not in the manager, is ignored, so a stale client event cannot
        // deselect every tab.
        if (tabKey == null || tm.searchTab(tabKey) == null) {
            return;
        }
        for (ReportTabInfo tab : tm.getTabs()) {
            // Only the matching tab ends up selected; every other tab is deselected.
            tab.setSelected(tab.getTabKey().equals(tabKey));
        }
        // The manager is re-cached because tab state is kept in the page cache between requests.
        plugin.cacheReportTabInfoManager(tm);
        cacheLastActiveTab(tabKey);
        plugin.selectOldTab(tabKey);
        send(controlKey, "select", tabKey);
    }

    /** 当前页签的报表状态变了 */
    public void updateCurrentReportStatus(ReportTabInfo tabInfo) {
        // Only this one tab is sent as an update; the control's other tabs are left as they are.
        List<ReportTabInfo> tabs = new ArrayList<>(1);
        tabs.add(tabInfo);
        updateStatusTabs(tabs);
    }

    /** 这些页签的名称与报表状态发给状态页签控件 */
    public void updateStatusTabs(List<ReportTabInfo> tabs) {
        List<Map<String, Object>> items = new ArrayList<>(tabs.size());
        for (ReportTabInfo tab : tabs) {
            Map<String, Object> item = new HashMap<>(4);
            item.put("key", tab.getTabKey());
            item.put("name", tab.getTabName());
            // Each tab costs one database query to read its status.
            item.put("status", statusText(tab.getReportId()));
            items.add(item);
        }
        send(getControlKey(), "update", items);
    }

    /** 状态页签控件的事件：select 切换报表页签，close 关闭报表页签（参数为页签键） */
    public void tabCustomEvent(CustomEventArgs e) {
        // For both select and close, the event args carry the tab key.
        String tabKey = e.getEventArgs();
        if ("select".equals(e.getEventName())) {
            statusTabSelected(e.getKey(), tabKey);
        } else if ("close".equals(e.getEventName())) {
            // The close event passes true through to doCloseTab unchanged.
            plugin.doCloseTab(tabKey, true);
        }
    }

    /** 关闭一个状态页签 */
    public void closeStatusTabs(String controlKey, String tabKey, Object unused) {
        // The third parameter is not read.
        send(controlKey, "close", tabKey);
    }

    /** 关闭多个状态页签 */
    public void closeStatusTabs(String controlKey, Set<String> tabKeys, Object unused) {
        send(controlKey, "close", new ArrayList<>(tabKeys));
    }

    private String getControlKey() {
        return plugin.getTabControlKey();
    }

    private static String statusText(Object reportId) {
        // No report id, or id 0, means the report has not been created yet and is shown with the
        // UNWEAVE text.
        if (reportId == null || kd.fi.bcm.common.util.LongUtil.toLong(reportId) == 0L) {
            return ReportStatusEnum.UNWEAVE.text();
        }
        kd.bos.dataentity.entity.DynamicObject report = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", kd.fi.bcm.common.util.LongUtil.toLong(reportId))});
        // A report id with no matching row also falls back to the UNWEAVE text.
        return report == null ? ReportStatusEnum.UNWEAVE.text() : ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus")).text();
    }

    private void send(String controlKey, String action, Object data) {
        // When the control is not on the page, the command is dropped without error.
        CustomControl control = plugin.getControl(controlKey);
        if (control != null) {
            Map<String, Object> command = new HashMap<>(2);
            command.put("action", action);
            command.put("data", data);
            control.setData(command);
        }
    }
}
