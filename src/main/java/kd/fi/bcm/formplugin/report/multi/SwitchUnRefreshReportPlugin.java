/*
 * Base form plugin for a main page that shows several reports as tabs in one container. Tab
 * records live in a ReportTabManager held in a field and mirrored into the page cache as a
 * serialized string, and every change is written back through cacheReportTabInfoManager. Each
 * tab's child page id is cached under a per-tab key, which lets selectOldTab reactivate an open
 * child instead of reopening it and lets closing find it. Subclasses supply the postman and the
 * child form id and may override the hooks that are empty here.
 */
package kd.fi.bcm.formplugin.report.multi;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;

/**
 * 切换不刷新的报表主页面（如报表工作台）：按报表信息（postman）建报表页签，一个页签一张报表（模板|组织），
 * 选中的页签在页签容器中打开报表子页面（表单 {@link #getReportFrom()}），切回已打开过的页签时只激活它的子页面、不重新加载。
 * 页签信息（ReportTabManager）记在页面缓存中；子页面有未保存的修改时关闭前先确认。
 */
public abstract class SwitchUnRefreshReportPlugin extends AbstractBaseFormPlugin implements MainPage, IIncreaseReportTab, TabSelectListener {

    /** 报表页签容器 */
    protected static final String TABAP = "tabap";
    /**
     * Page-cache key of the serialized tab manager.
     */
    private static final String TAB_MANAGER = "switchunrefresh_tabmanager";
    /**
     * Prefix of the per-tab page-cache key that holds the tab's child page id.
     */
    private static final String TAB_PAGE = "switchunrefresh_page_";

    /**
     * Loaded lazily from the page cache and kept per plugin instance.
     */
    private ReportTabManager manager;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl(TABAP);
        // The listener is registered only when the tab container control exists.
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Selecting a tab the manager does not know is ignored.
        if (getReportTabInfoManager().searchTab(evt.getTabKey()) != null) {
            selectOldTab(evt.getTabKey());
        }
    }

    // ---------------------------------------------------------------- 页签信息

    public ReportTabManager getReportTabInfoManager() {
        // Only the first call reads the cache; later calls return the field. A missing entry
        // yields a new empty manager.
        if (manager == null) {
            String serial = getPageCache().get(TAB_MANAGER);
            manager = serial == null ? new ReportTabManager() : (ReportTabManager) ObjectSerialUtil.deSerializedBytes(serial);
        }
        return manager;
    }

    /** 换成新的页签信息并缓存 */
    public void setReportTabManager(ReportTabManager reportTabManager) {
        manager = reportTabManager;
        cacheReportTabInfoManager(reportTabManager);
    }

    public void cacheReportTabInfoManager(ReportTabManager reportTabManager) {
        manager = reportTabManager;
        // The whole manager is serialized again on every call.
        getPageCache().put(TAB_MANAGER, ObjectSerialUtil.toByteSerialized(reportTabManager));
    }

    /** 全部报表页签的键 */
    protected List<String> getAllTabKeys() {
        List<String> keys = new ArrayList<>();
        getReportTabInfoManager().getTabs().forEach(t -> keys.add(t.getTabKey()));
        return keys;
    }

    /** 按报表信息建页签（不打开子页面） */
    protected void initReportTabInfoByPostman() {
        AbstractReportPostman postman = getReportPostman();
        // Without a postman no tab is created.
        if (postman == null) {
            return;
        }
        ReportTabManager tm = getReportTabInfoManager();
        // Tabs whose key already exists are skipped by addReportTabInfo4List.
        for (ReportTabInfo tab : getAddReportInfoByPostman(postman)) {
            tm.addReportTabInfo4List(tab);
        }
        cacheReportTabInfoManager(tm);
    }

    /** 报表信息中各报表的页签信息：键 模板id|组织id，名称为模板名称 */
    protected List<ReportTabInfo> getAddReportInfoByPostman(AbstractReportPostman postman) {
        List<ReportTabInfo> tabs = new ArrayList<>();
        for (Pair<Object, Object> pair : postman.getPairs()) {
            Object templateId = postman.getTemplatePK(pair.p1);
            Object entityId = postman.getEntityPK(pair.p1);
            // One query per pair reads the template name; a missing template gives an empty name.
            DynamicObject template = QueryServiceHelper.queryOne("bcm_templateentity", "name",
                    new QFilter[]{new QFilter("id", "=", LongUtil.toLong(templateId))});
            // A second pair value that LongUtil turns into 0 is passed as null, and the template
            // id is passed as a long.
            ReportTabInfo tab = new ReportTabInfo(postman.getTabKey(pair), template == null ? "" : template.getString("name"),
                    LongUtil.toLong(pair.p2) == 0L ? null : pair.p2, LongUtil.toLong(templateId));
            tabs.add(tab);
        }
        return tabs;
    }

    /** 建好的页签：选中第一个（子类可按需改选），打开它的子页面 */
    protected void contructReportTab() {
        ReportTabManager tm = getReportTabInfoManager();
        ReportTabInfo first = tm.getFirstReportTabInfo();
        if (first == null) {
            return;
        }
        // The selection is set and cached before the container's tab is activated.
        tm.setSelectReportTabInfo(first.getTabKey());
        activeFirstTab(TABAP, first.getTabKey());
        cacheReportTabInfoManager(tm);
    }

    /** 页签键 tabKey 的页签已存在时为它，否则为 tabKey 本身（并登记为新页签） */
    protected String findOldKey(String tabKey) {
        ReportTabInfo old = getReportTabInfoManager().searchTab(tabKey);
        // searchTab matches keys by equals, so either branch returns a key equal to tabKey.
        return old != null ? old.getTabKey() : tabKey;
    }

    /** 选中页签：子页面已打开时激活，否则在页签容器中打开 */
    public void selectOldTab(String tabKey) {
        ReportTabManager tm = getReportTabInfoManager();
        ReportTabInfo tab = tm.searchTab(tabKey);
        if (tab == null) {
            return;
        }
        // The selection is saved before the child page is looked up or shown.
        tm.setSelectReportTabInfo(tabKey);
        cacheReportTabInfoManager(tm);
        String pageId = getPageCache().get(TAB_PAGE + tabKey);
        // If a page id is cached but its view no longer exists, the child form is opened again.
        IFormView sub = pageId == null ? null : getView().getView(pageId);
        if (sub != null) {
            // The activation is pushed to the client through sendFormAction.
            sub.activate();
            getView().sendFormAction(sub);
            return;
        }
        AbstractReportPostman postman = getReportPostman();
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getReportFrom());
        param.getOpenStyle().setShowType(ShowType.InContainer);
        param.getOpenStyle().setTargetKey(TABAP);
        if (postman != null) {
            // The postman's pairs are replaced by this tab's single pair, so the child page gets
            // only this report. The first value is the template id when the postman sorts by
            // entity and the org otherwise.
            postman.getPairs().clear();
            postman.addPair(postman.isSortByEntity() ? tab.getTemplateId() : tab.getOrg(), tab.getReportId());
            param.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
        }
        // addCustomParam assigns the page id; an override that leaves it unset keeps the child
        // uncached, so it is reopened on the next selection.
        addCustomParam(param);
        if (param.getPageId() != null) {
            getPageCache().put(TAB_PAGE + tabKey, param.getPageId());
        }
        getView().showForm(param);
    }

    /** 页签的子页面有未保存的修改 */
    protected boolean checkTabIsChange(ReportTabInfo tab) {
        String pageId = getPageCache().get(TAB_PAGE + tab.getTabKey());
        IFormView sub = pageId == null ? null : getView().getView(pageId);
        // Only the exact string "true" in the child's "isModified" cache entry counts as unsaved.
        return sub != null && "true".equals(sub.getPageCache().get("isModified"));
    }

    /** 关闭页签：关掉它的子页面，去掉页签信息；check 为 true 时有未保存的修改则不关闭并返回 false */
    public boolean doCloseTab(String tabKey, boolean check) {
        ReportTabManager tm = getReportTabInfoManager();
        ReportTabInfo tab = tm.searchTab(tabKey);
        if (tab == null) {
            // A tab the manager does not know counts as closed.
            return true;
        }
        if (check && checkTabIsChange(tab)) {
            getView().showTipNotification(String.format(ResManager.loadKDString("报表“%s”已修改未保存。", "SwitchUnRefreshReportPlugin_0", "fi-bcm-formplugin"), tab.getTabName()));
            return false;
        }
        String pageId = getPageCache().get(TAB_PAGE + tabKey);
        IFormView sub = pageId == null ? null : getView().getView(pageId);
        if (sub != null) {
            sub.close();
        }
        getPageCache().remove(TAB_PAGE + tabKey);
        // The hook runs before removeTab so it can still find the closing tab's neighbours.
        activeLastTab(tm, tabKey, false);
        tm.removeTab(tabKey);
        cacheReportTabInfoManager(tm);
        closeReportTab(tabKey, false, false);
        return true;
    }

    /** 关闭这些页签；有页签未保存时一个也不关，返回 false */
    protected boolean batchCheckAndCloseTab(List<String> keys) {
        // Every tab is checked before any is closed, so one unsaved tab leaves all of them open.
        for (String key : keys) {
            ReportTabInfo tab = getReportTabInfoManager().searchTab(key);
            if (tab != null && checkTabIsChange(tab)) {
                getView().showTipNotification(String.format(ResManager.loadKDString("报表“%s”已修改未保存。", "SwitchUnRefreshReportPlugin_0", "fi-bcm-formplugin"), tab.getTabName()));
                return false;
            }
        }
        for (String key : keys) {
            // The check is skipped here because the loop above already ran it.
            doCloseTab(key, false);
        }
        closeAllCustomTab(keys);
        return true;
    }

    // ---------------------------------------------------------------- 子类实现或覆盖

    /** 当前的报表信息；条件不全时为 null */
    protected abstract AbstractReportPostman getReportPostman();

    /** 报表子页面的表单 */
    protected abstract String getReportFrom();

    /** 页面上基础资料字段 key 的成员 id，没有时为 null */
    protected Long getMemId(String key) {
        Object value = getModel().getValue(key);
        // A value that is not a DynamicObject, including null, gives null.
        return value instanceof DynamicObject ? ((DynamicObject) value).getLong("id") : null;
    }

    /** 打开报表子页面的参数 */
    protected void addCustomParam(FormShowParameter formShowParameter) {
        formShowParameter.setPageId(getPageIdAndCache(getPageCache(), getReportFrom(), true));
    }

    /** 激活第一个页签（子类可改选） */
    protected void activeFirstTab(String controlKey, String tabKey) {
        Tab tab = getControl(controlKey);
        if (tab != null) {
            tab.activeTab(tabKey);
        }
    }

    /** 关闭当前页签后激活前一个页签 */
    protected void activeLastTab(ReportTabManager reportTabManager, String key, boolean isCloseCus) {
    }

    /** 关闭页签（前端） */
    protected void closeReportTab(String key, boolean isAll, boolean isCloseCus) {
    }

    /** 关闭全部页签后 */
    protected void closeAllCustomTab(List<String> closeKeys) {
    }

    /** 选中跳转到的报表页签 */
    protected void selectRealReportTab(String tabKey) {
        selectOldTab(tabKey);
    }

    /** 新增的报表页签：选中第一个 */
    protected void openNewReportTab(String newTabSelKey, List<ReportTabInfo> insertInfo) {
        // The first new tab is selected even if it already existed before this call.
        if (!insertInfo.isEmpty()) {
            selectOldTab(findOldKey(insertInfo.get(0).getTabKey()));
        }
    }

    @Override
    public void increaseReportTab(AbstractReportPostman postman) {
        List<ReportTabInfo> insertInfos = getAddReportInfoByPostman(postman);
        ReportTabManager tm = getReportTabInfoManager();
        for (ReportTabInfo tab : insertInfos) {
            // Only tabs whose key is not yet present are added.
            if (tm.searchTab(tab.getTabKey()) == null) {
                tm.addReportTabInfo4List(tab);
            }
        }
        cacheReportTabInfoManager(tm);
        // The base openNewReportTab ignores its first argument.
        openNewReportTab(null, insertInfos);
    }

    /** 页面维度变化后（子类按变化的维度重建页签） */
    protected void propertyChangedModelUse(List<String> dimKeys) {
    }

    /** 确认关闭页签后继续打开 F7 */
    protected void showF7Form() {
    }

    /** 不关闭页签时撤回页面上的修改 */
    protected void fallBackChange() {
    }

    /** 退出主页面 */
    protected void quitMainPage() {
        getView().close();
    }

}
