/*
 * Runs the editor form for an inner-trade paper template, whose layout lives in a client-side
 * spreadsheet. After the form is created, the plugin loads or builds the template model and builds
 * two tabs: the sheet style and the dimension/field view. It then requests an edit mutex and locks
 * the page when the mutex cannot be had. Toolbar buttons open child forms, and closedCallBack
 * folds each form's returned data back into the cached template model. Saving and style syncing
 * are round trips: the plugin asks the client for the spread JSON, and the client calls back
 * actionSave or syncStyle2Model by name. The template model, spread model, modified flags, mutex
 * markers and current tab key are all shared through the page cache.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.innertrade.model.ExtTemplateDto;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.report.IntrTemplateHelper;
import kd.fi.bcm.business.model.formula.Formula;
import kd.fi.bcm.business.papertemplate.CommonPaperTemplateModel;
import kd.fi.bcm.business.papertemplate.ExtDimHelper;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateDimFieldScopeEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.business.papertemplate.PaperTemplateHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.cache.BcmPermSingleModel;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.DynaEntryObject;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.IntrConstant;
import kd.fi.bcm.common.PairList;
import kd.fi.bcm.common.PresetConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.papertemplate.PaperTemplateTypeEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.BcmBasePluginUtil;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.papertemplate.innertrade.handle.PaperViewSwitchers;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.spread.common.util.StringUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.EventConstant.ActionName;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.HideContextMenuItemsMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.RegisterCustomFormulaMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.SetFormulaMethod;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties.ToolbarItemNamesEnum;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

import org.apache.commons.collections.CollectionUtils;

/**
 * 内部交易模板插件~
 */
public class InnerTradeTemplatePlugin extends AbstractPaperTemplate {
    private static final String TAB_VIEW = "tabview";
    private static final String TAB_VIEW_STYLE = "tab_style";
    private static final String TAB_VIEW_FIELD = "tab_field";
    /**
     * Page-cache key that mutexControl and releaseOldMutexLock read. It holds "P001" when the
     * global parameter is off, or this page's id after a successful mutex request. Its presence
     * means the page may edit, and it triggers a release when the page closes.
     */
    private static final String PAGE_CACHE_OLD_MUTEX_KEY = "page_cache_oldMutexKey";
    /**
     * Page-cache key set to "true" when the mutex request fails. From then on, mutexControl treats
     * the page as read-only without asking for the mutex again.
     */
    private static final String PAGE_CACHE_LOCKED = "page_cache_locked";
    private static final String IS_MODIFY = "is_modify";
    private static final String IS_SHOW_TIP_MODIFY = "is_show_tip_modify";
    /**
     * Formula numbers that showFormulaList joins with commas and passes as the picker's "filter"
     * parameter.
     */
    private static final String[] formulaNumbers = new String[]{"newrptinfo"};
    private static final String NEW_RPT_INFO = "newrptinfo";
    /**
     * Same literal as the custom parameter read in buildFromCusParameter and fillBackBaseInfo,
     * which carries the serialized template scene map.
     */
    public static final String TMPL_SCENE_CACHE = "tmpl_scene_cache";
    /**
     * Page-cache key that checkIsExistReportRecordByTemplateId uses to store its query result as
     * "true" or "false".
     */
    public static final String INTR_TEMPLATE_REPORT = "intr_template_report";

    public void initialize() {
        super.initialize();
    }

    /**
     * Hooks up three listeners: toolbar clicks for itemClick and beforeItemClick, tab changes for
     * topTabSelected, and the spread before/after events set up in initSpreadListener.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        Tab topTab = (Tab) this.getControl("tabview");
        topTab.addTabSelectListener(this::topTabSelected);
        this.initSpreadListener();
    }

    /**
     * The order matters. The custom formula is registered on the client first, then loadData puts
     * the template model in the cache, and only then can buildTabView and the switch to the style
     * tab render it. mutexControl needs the template id loaded by loadData.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.registerFormula();
        this.loadData();
        this.buildTabView();
        (new PaperViewSwitchers()).switchView("tab_style", this, SPREAD_KEY, false);
        // The mutex is tried only after the view is drawn, so a failed request can lock the sheet
        // that has just been rendered.
        this.mutexControl();
        // Clears the "is_modify" flag so the initial load does not count as an unsaved edit for
        // the refresh and close prompts.
        this.setModified(false);
        this.hanldMenuItem();// 处理右键菜单显示
        // A "read" custom parameter makes the page view-only: the user is told, and the save
        // button is disabled. Save is still reachable through the other paths guarded by
        // checkPermModify.
        if (getFormCustomParam("read") != null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前模板只有查询权限，无法编辑保存。", "InnerTradeTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]));
            this.getView().setEnable(Boolean.FALSE, new String[]{"btn_save"});
        }
        registSpreadShortcutKey();
    }

    /**
     * 重新注册按键 -- 关联账期锁
     */
    protected void registSpreadShortcutKey() {
        // Binds F8 in the spread to a callback on this plugin named "openStageLock", so renaming
        // that public method breaks the shortcut. The three boolean flags are passed through to
        // the client as they are.
        SpreadClientInvoker.invokeRegistShortcutKey(
                getClientViewProxy(),
                getSpreadKey(), "openStageLock", "F8", true, true, true);
    }

    /**
     * Opens the data-lock comparison form in a new main tab, passing this template's model id as
     * "KEY_MODEL_ID".
     */
    public void openStageLock() {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setParentPageId(getView().getPageId());
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        fsp.setFormId("bcm_datalockcompare");
        fsp.setCustomParam("KEY_MODEL_ID", getModelId());
        getView().showForm(fsp);
    }

    /**
     * Sets up the spread's context menu and toolbar. Everything is unhidden first, then row insert
     * and delete items are always hidden. Column insert and delete are hidden only when report
     * records already exist for this template. For example, a template with no report records lets
     * the user add or delete columns but never rows.
     */
    protected void hanldMenuItem() {
        // The lookup result is cached in the page cache, so later calls on this page reuse it.
        boolean isHaveReport = this.checkIsExistReportRecordByTemplateId(this.getTemplateModel().getId());

        // Resets all hidden menu items before the specific list below is applied, so earlier hide
        // settings do not carry over.
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), SPREAD_KEY,
                MapInitHelper.ofMap("isHide", false));

        List<Map<String, Object>> MenuItems = new ArrayList<>(10);
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.deleteColumns,
                HideContextMenuItemsMethod.ISHIDE.k(), isHaveReport));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.deleteRows,
                HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColumns,
                HideContextMenuItemsMethod.ISHIDE.k(), isHaveReport));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRows,
                HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertColMany,
                HideContextMenuItemsMethod.ISHIDE.k(), isHaveReport));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowMany,
                HideContextMenuItemsMethod.ISHIDE.k(), true));
        // The nested insert menu is hidden through its sub-items (top and bottom insert) rather
        // than as a whole.
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.SUBMENU.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowsTop,
                HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.insertRowOrColumns,
                HideContextMenuItemsMethod.SUBMENU.k(), SpreadProperties.ContextMenuItemNamesEnum.insertRowsBottom,
                HideContextMenuItemsMethod.ISHIDE.k(), true));//隐藏底部插入子菜单
        // Row-header variants of row insertion are a separate menu work area, so they are hidden
        // apart from the main insert items.
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsTop,
                HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true));
        MenuItems.add(MapInitHelper.ofMap(
                HideContextMenuItemsMethod.NAME.k(),
                SpreadProperties.ContextMenuItemNamesEnum.rows_insertRowsBottom,
                HideContextMenuItemsMethod.WORKAREA.k(), SpreadProperties.WorkAreaEnum.rowHeader,
                HideContextMenuItemsMethod.ISHIDE.k(), true));
        SpreadClientInvoker.invokeHideContextMenuItems(getClientViewProxy(), this.getSpreadKey(), MenuItems);

        // Locks the toolbar's row/column insert and delete, cell locking and data validation
        // buttons in one batched client call sent by startToInvoke.
        SpreadEasyInvoker invoker = new SpreadEasyInvoker(getClientViewProxy(), this.getSpreadKey());
        invoker.lockAllToolbarItems(true,
                ToolbarItemNamesEnum.DeleteRowAndCol,
                ToolbarItemNamesEnum.InsertRowAndCol,
                ToolbarItemNamesEnum.LockCells,
                ToolbarItemNamesEnum.DataValidation);
        invoker.startToInvoke();
    }

    /**
     * Opens the report-record list for the given template ids in the main sub-tab area. It uses
     * the parent view's page id, so the form must have a parent view.
     */
    private void showTmplReportView(Set<Long> tmplIds) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_intrreportrecord");
        param.setParentPageId(this.getView().getParentView().getPageId());
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");

        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("tmplIds", tmplIds);
        param.setCaption(ResManager.loadKDString("内部交易模板编制记录", "InnerTradeTemplatePlugin_2", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(param);
    }

    /**
     * Clears the superclass's cached spread and template fields so the next getters rebuild them.
     * It then loads the template either from the database or from the show parameters.
     */
    private void loadData() {
        super.spread = null;
        super.template = null;
        // Prefers "template_id" over "id". The stored record is used when either one is a valid
        // long; otherwise a new template is assembled from the custom parameters.
        if (LongUtil.isvalidLong(this.getFormCustomParam("template_id")) || LongUtil.isvalidLong(this.getFormCustomParam("id"))) {
            Long templateId = Objects.nonNull(this.getFormCustomParam("template_id")) ? (Long) this.getFormCustomParam("template_id") : (Long) this.getFormCustomParam("id");
            DynamicObject template = BusinessDataServiceHelper.loadSingle(templateId, "bcm_papertemplate");
            InnerTradeTemplateModel templateModel = this.constructTemplateModel(template);
            this.cacheTemplateModel(templateModel);
        } else {
            this.buildFromCusParameter();
        }

        // Drops the cached spread model so a spread built for a previous template state is not
        // reused after a reload.
        this.getPageCache().remove("KEY_SPREAD_MODEL");
    }

    @SuppressWarnings("all")
    private InnerTradeTemplateModel constructTemplateModel(DynamicObject dyna) {
        InnerTradeTemplateModel template = new InnerTradeTemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    /**
     * Builds the tab control's metadata at runtime with the style page first and the field page
     * second. It pushes the result to the client through updateControlMetadata under the key
     * "tabview".
     */
    private void buildTabView() {
        TabAp tabap = new TabAp();
        tabap.setKey("tabview");
        tabap.setGrow(0);
        PairList<String, String> tabs = new PairList();
        tabs.addPair("tab_style", ResManager.loadKDString("底稿表样", "InnerTradeTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]));
        tabs.addPair("tab_field", ResManager.loadKDString("维度及成员", "InnerTradeTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]));

        tabs.forEach((p) -> {
            TabPageAp page = new TabPageAp();
            page.setKey((String) p.p1);
            page.setName(new LocaleString((String) p.p2));
            tabap.getItems().add(page);
        });
        Map<String, Object> features = tabap.createControl();
        this.getView().updateControlMetadata("tabview", features);
    }

    /**
     * Decides whether this page may edit. When the global parameter P001 is false, the "P001"
     * marker alone counts as holding the lock, and no mutex is requested. Otherwise the mutex is
     * requested once per page. If a lock has already been denied, or no marker exists, the page
     * goes read-only: buttons are disabled, the whole spread toolbar is locked and every cell is
     * locked.
     */
    private void mutexControl() {
        if (!ConfigServiceHelper.getGlobalBoolParam("P001")) {
            this.getPageCache().put("page_cache_oldMutexKey", "P001");
        }

        String locked = this.getPageCache().get("page_cache_locked");
        String mutexKey = this.getPageCache().get("page_cache_oldMutexKey");
        boolean success;
        if (locked == null && mutexKey == null) {
            success = this.requestMutex();
        } else {
            // Reached only on a repeat call: success depends only on whether a holder marker was
            // stored earlier.
            success = mutexKey != null;
        }

        if (!success) {
            this.lockToolbar(false);
            SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREAD_KEY, true);
            this.lockSheet();
        }

    }

    /**
     * The mutex key is built from the template id, so all pages editing the same template contend
     * for it. On failure, the lock holder's user name is shown for 3000 ms and the locked flag is
     * cached. On success, this page's id is stored as the holder marker that releaseOldMutexLock
     * checks.
     */
    private boolean requestMutex() {
        String opDesc = ResManager.loadKDString("修改", "InnerTradeTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]);
        String mutexKey = "MutexLock_PaperTemplate_" + this.getTemplateModel().getId();
        boolean mutex = MutexServiceHelper.request(mutexKey, "bcm_templateentity", opDesc);
        int showTime = 3000;
        if (!mutex) {
            this.getPageCache().put("page_cache_locked", "true");
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "bcm_templateentity", opDesc);
            if (lockInfo != null) {
                String tips = String.format(ResManager.loadKDString("已被 %s 锁定，只能查看", "InnerTradeTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]), UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                this.getView().showTipNotification(tips, showTime);
            }
        } else {
            this.getPageCache().put("page_cache_oldMutexKey", this.getView().getPageId());
        }

        return mutex;
    }

    /**
     * Called as the page is released, so the template's edit mutex is given back when the form
     * closes.
     */
    public void pageRelease(EventObject e) {
        this.releaseOldMutexLock();
    }

    /**
     * Releases only when a holder marker exists. The key and operation description must match
     * those in requestMutex for the release to hit the same lock.
     */
    private void releaseOldMutexLock() {
        String mutexHolder = this.getPageCache().get("page_cache_oldMutexKey");
        if (mutexHolder != null) {
            String opDesc = ResManager.loadKDString("修改", "InnerTradeTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]);
            String mutexKey = "MutexLock_PaperTemplate_" + this.getTemplateModel().getId();
            MutexServiceHelper.release(mutexKey, "bcm_templateentity", opDesc);
        }

    }

    /**
     * Locks the rectangle from row 0, column 0 to the effective sheet's maximum row and column
     * counts, making the whole sheet read-only on the client.
     */
    private void lockSheet() {
        Sheet sheet = this.getEffectiveSheet();
        (new SpreadEasyInvoker(this.getClientViewProxy(), SPREAD_KEY)).lockCell(0, 0, sheet.getMaxRowCount(), sheet.getMaxColumnCount());
    }

    /**
     * The argument is passed straight through as the enabled state, so lockToolbar(false) disables
     * every listed button.
     */
    private void lockToolbar(boolean isLock) {
        this.getView().setEnable(isLock, new String[]{"btn_save", "btn_baseinfo", "btn_explain", "btn_filed_area", "btn_formula_setting", "btn_entryset", "btn_check_setting", "btn_dim_scope"});
    }

    public void pushCache() {
        this.forcePushCache();
    }

    /**
     * The cached "tab_current_key" still names the tab being left. When leaving the style tab, the
     * client's spread JSON is fetched first, and syncStyle2Model does the switch afterwards, so
     * style edits are not lost. Otherwise the switch happens at once, and a save queued by
     * beforeItemClick through the "dosave" flag runs after it.
     */
    private void topTabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("tab_style".equals(this.getCurrentViewTabKey())) {
            this.getSpreadModel();
            Map<String, String> params = new HashMap<>();
            params.put("callback", "invokeAction");
            params.put("invokemethod", "syncStyle2Model");
            SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
        } else {
            (new PaperViewSwitchers()).switchView(tabKey, this, SPREAD_KEY, false);
            if (this.isTrueFlagInCache("dosave")) {
                this.invokeSaveEvent();
            }

            // The flag is removed whether or not a save ran, so a queued save fires at most once.
            this.getPageCache().remove("dosave");
        }

    }

    /**
     * Client callback reached through "invokeAction". It stores the fetched sheet JSON in the
     * template model and then switches to the tab the control now shows, which is the one the user
     * picked.
     */
    public void syncStyle2Model(String spreadJson) {
        this.getTemplateModel().setSpreadJson(spreadJson);
        this.cacheTemplateModel();
        Tab reportTab = (Tab) this.getControl("tabview");
        String tab = reportTab.getCurrentTab();
        (new PaperViewSwitchers()).switchView(tab, this, SPREAD_KEY, false);
    }

    /**
     * Spread hooks, all filtered by the active tab. On the style tab, a value update marks both
     * modified flags, and an emptied cell loses its formula. On the field tab, pasted or
     * multi-cell values are matched to field names before they apply. Row and column changes are
     * checked before they run and mirrored to the client afterwards.
     */
    private void initSpreadListener() {
        this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
            Cell cell = (Cell) e.getSource();
            if (this.isIncludeViewsOnCurrView(TAB_VIEW_STYLE)) {
                // An emptied cell has its formula removed too, so a blanked cell does not keep
                // evaluating an old formula.
                if (cell.getValue() == null || StringUtils.isEmpty(cell.getValue().toString())) {
                    cell.setFormula((String) null);
                }

                this.setModified(true);
                this.setShowTipModified(true);
            }

        });
        this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> {
            if (this.isIncludeViewsOnCurrView(TAB_VIEW_FIELD)) {
                SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
                List<LinkedHashMap<String, Object>> values = data.getValues();
                // Index of the merge node's fields, including the buy/sell fields, keyed by
                // display name. When two fields share a name, the later one wins.
                Map<String, IntrField> fieldNameMap = (Map) ExtDimHelper.getTmpFieldInludeBuySelll(getTemplateModel().getMergeNode()).stream().collect(Collectors.toMap(IntrField::getName, v1 -> v1, (e1, e2) -> e2));

                Iterator iterator = values.iterator();

                // The outer loop runs exactly once because of the break after the inner loop. Its
                // only effect is to do the flag update and field-list rebuild after all posted
                // cells are handled.
                while (true) {
                    while (iterator.hasNext()) {
                        LinkedHashMap<String, Object> map = (LinkedHashMap) iterator.next();
                        Object v = map.get("v");
                        Cell cell = this.getEffectiveSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
                        // A value matching a field name turns the cell into that field: it gets
                        // the field's ref id, ref type, number and name as user objects. A value
                        // matching no field leaves the cell as it was. A null value clears the
                        // cell and its user objects.
                        if (v != null) {
                            IntrField fieldDy = fieldNameMap.get(v.toString());
                            if (fieldDy != null) {
                                cell.clearAllUserObject();
                                cell.setValue(fieldDy.getName());
                                cell.setUserObject("fieldId", fieldDy.getExtFieldRefId());
                                cell.setUserObject("fieldType", fieldDy.getExtFieldRefType());
                                cell.setUserObject("number", fieldDy.getNumber());
                                cell.setUserObject("name", fieldDy.getName());
                            }
                        } else {
                            cell.setValue((Object) null);
                            cell.clearAllUserObject();
                        }
                    }

                    this.setModified(true);
                    // The field list is rebuilt from the area's cells so the template model
                    // follows what was pasted.
                    this.updateTemplateModelField();
                    break;
                }
            }

        });
        // Before-events can cancel structural edits; see operationCheck for the one rule enforced
        // here.
        this.registerBeforeEvent(EventConstant.ActionName.ADD_ROW, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_ROW, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.ADD_COL, this::operationCheck);
        this.registerBeforeEvent(EventConstant.ActionName.REMOVE_COL, this::operationCheck);
        // After-events forward the same operation to the client and shift the stored field area to
        // match.
        this.registerAfterEvent(EventConstant.ActionName.ADD_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.ADD_COL, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.REMOVE_COL, this::invokeAddOrRemove);
        this.registerAfterEvent(EventConstant.ActionName.INSERT_COPIED_CELL, this::invokeAddOrRemove);
    }

    /**
     * Rewrites each posted cell on the client with the value held in the server-side sheet, in one
     * batched call. This reverts client edits to the server state.
     */
    private void reSetValue(NotifyEvent e) {
        List<LinkedHashMap<String, Object>> values = ((SpreadPostDataInfo) e.getParam()).getValues();
        if (!CollectionUtils.isEmpty(values)) {
            Sheet oldSheet = this.getEffectiveSheet();
            SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
            invoker.setBatch(true);
            Iterator iterator = values.iterator();

            while (iterator.hasNext()) {
                LinkedHashMap<String, Object> value = (LinkedHashMap) iterator.next();
                int row = Integer.parseInt(value.get("r").toString());
                int col = Integer.parseInt(value.get("c").toString());
                invoker.updataValue(row, col, oldSheet.getCell(row, col).getValue());
            }

            invoker.startToInvoke();
        }
    }

    /**
     * Reads the live tab control rather than the page cache, and returns true when its current tab
     * equals any of the given keys.
     */
    private boolean isIncludeViewsOnCurrView(String... views) {
        Tab tab = (Tab) this.getControl("tabview");
        String currView = tab.getCurrentTab();
        String[] viewArray = views;
        int length = views.length;
        for (int i = 0; i < length; ++i) {
            String view = viewArray[i];
            if (currView.equals(view)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the tab key cached in the page cache, which can lag behind the control's current tab
     * while a switch is in progress.
     */
    private String getCurrentViewTabKey() {
        return (String) this.getPageCache().get("tab_current_key");
    }

    /**
     * Assembles a new template from the form's custom parameters. Each value is applied only when
     * present or valid.
     */
    private void buildFromCusParameter() {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        Object name = this.getView().getFormShowParameter().getCustomParam("mutiname");
        String number = (String) this.getView().getFormShowParameter().getCustomParam("number");
        String usage = (String) this.getView().getFormShowParameter().getCustomParam("usage");
        String tmplScene = (String) this.getView().getFormShowParameter().getCustomParam("tmpl_scene_cache");
        String effectiveText = (String) this.getView().getFormShowParameter().getCustomParam("effectivetext");
        String effectiveDataStr = (String) this.getView().getFormShowParameter().getCustomParam("effectivedata");
        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"))) {
            Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            templateModel.setModelId(modelId);
            this.getPageCache().put("KEY_MODEL_ID", String.valueOf(modelId));
        }

        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("templatecatalog"))) {
            Long catalogId = (Long) this.getView().getFormShowParameter().getCustomParam("templatecatalog");
            PaperTemplateCatalog catalog = new PaperTemplateCatalog();
            // The catalog's name and long number are read from storage. The template type is
            // derived from the long number, so the catalog decides which template type is created.
            DynamicObject dyna = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "id,name,longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
            catalog.setId(catalogId);
            catalog.setName(dyna.getString("name"));
            String longnumber = dyna.getString("longnumber");
            templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
            templateModel.setTemplateCatalog(catalog);
        }

        if (LongUtil.isvalidLong(this.getView().getFormShowParameter().getCustomParam("permclass"))) {
            Long permClassId = (Long) this.getView().getFormShowParameter().getCustomParam("permclass");
            templateModel.setPermClass(permClassId);
        }

        if (Objects.nonNull(name)) {
            templateModel.setName(name);
        }

        if (Objects.nonNull(number)) {
            templateModel.setNumber(number);
        }

        if (Objects.nonNull(usage)) {
            templateModel.setUsage(usage);
        }

        if (Objects.nonNull(tmplScene)) {
            // The scene map and effective data arrive as serialized strings and are deserialized
            // before being stored.
            templateModel.setTmplScene((Map) deSerializedBytes(tmplScene));
        }

        if (Objects.nonNull(effectiveText)) {
            templateModel.setEffectivetext(effectiveText);
        }

        if (!StringUtils.isBlank(effectiveDataStr)) {
            templateModel.setEffectivedata((Map) ObjectSerialUtil.deSerializedBytes(effectiveDataStr));
        }

        this.cacheTemplateModel(templateModel);
    }

    /**
     * Saving needs the style sheet's JSON. When save is clicked on another tab, the style tab is
     * activated and a "dosave" flag is cached. topTabSelected then runs the save after the switch.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (itemKey.equals("btn_save") && !"tab_style".equals(this.getCurrentViewTabKey())) {
            Tab tab = (Tab) this.getControl("tabview");
            tab.activeTab("tab_style");
            this.cacheTrueOrFalseFlag("dosave", true);
        }

    }

    /**
     * Button dispatch. The data-model form opens only when an extension dimension exists for the
     * model. Save is checked against modify permission first. Refresh and close prompt only when
     * there are unsaved changes: an unmodified refresh does nothing, and an unmodified close
     * closes at once.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "btn_filed_area":
                if (checkIsExistExtDimension(getModelId(), true)) {
                    this.openFormPage("bcm_papertpl_datamodel");
                }
                break;
            case "btn_formula_setting":
                this.openFormPage("bcm_papertpl_fieldlist");
                break;
            case "btn_check_setting":
                this.openFormPage("bcm_mffunctionset");
                break;
            case "btn_dim_scope":
                this.openFormPage("bcm_intrdimfieldscope");
                break;
            case "btn_explain":
                this.openFormPage("explain_setting");
                break;
            case "btn_baseinfo":
                this.openFormPage("baseinfo_setting");
                break;
            case "btn_save":
                this.checkPerm("btn_modify", "bcm_papertemplatelist");
                this.handleSaveEvent();
                break;
            case "btn_entryset":
                this.openAdjSettingListPage();
                break;
            case "btn_refresh":
                this.checkIsModified(key);
                break;
            case "btn_close":
                if (!this.checkIsModified(key)) {
                    this.getView().close();
                }
                break;
            default:
                break;
        }


    }

    /**
     * Decides the modify permission from the cached permission item "btn_modify" of the template
     * list entity. A missing entry, or a value without an "@" separator, allows modification. A
     * value like "a@b" is checked as permission item a on b, with the BGMD application mapped to
     * EB. A result of 0 is a denial unless the user has root permission on the model.
     */
    public boolean checkPermModify() {
        String opkey = "btn_modify";
        String entityId = "bcm_papertemplatelist";
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String, String> map = (Map) permitem.get(entityId);
        if (map != null && map.get(opkey) != null) {
            String[] perm = ((String) map.get(opkey)).split("@");
            if (perm.length < 2) {
                return true;
            } else {
                String bizAppId = this.getBizAppId();
                if (ApplicationTypeEnum.BGMD.appnum.equalsIgnoreCase(bizAppId)) {
                    bizAppId = ApplicationTypeEnum.EB.appnum;
                }
                int checkResult = BcmBasePluginUtil.checkPermission(this.getUserId(), this.getModelId(), AppMetadataCache.getAppInfo(bizAppId).getId(), perm[0], perm[1]);
                if (checkResult == 0) {
                    if (MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId()))) {
                        return true;
                    }
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            return true;
        }
    }

    @SuppressWarnings("all")
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            if ("reset_filed_area".equals(callBackId)) {
                String areaPoint = this.getTemplateModel().getAreaPoint();
                // The area point is stored as "start:end", so point[0] and point[1] are the two
                // corner addresses.
                String[] point = areaPoint.split(":");
                this.getSpreadModel().getAreaManager().removeArea(new PositionInfo(point[0], point[1]));
                this.getTemplateModel().setAreaPoint((String) null);
                this.cacheTemplateModel();
                this.cacheSpreadModel();
                (new PaperViewSwitchers()).switchView(this.getCurrentViewTabKey(), this, SPREAD_KEY, true);
                this.openFormPage("bcm_papertpl_datamodel");
            } else if ("btn_refresh".equals(callBackId)) {
                this.loadData();
                (new PaperViewSwitchers()).switchView(this.getCurrentViewTabKey(), this, SPREAD_KEY, true);
                this.setModified(false);
            } else if ("btn_close".equals(callBackId)) {
                this.getView().close();
            }
        }

    }

    /**
     * Selector rectangles have the form "start:end"; only the start address is returned.
     */
    private String getCurrentSelectAreaPointStart() {
        String selectorRect = this.getSelectorRect();
        return selectorRect.split(":")[0];
    }

    /**
     * Opens or reactivates the entry-settings list. The template must be unmodified and already
     * present in storage. The child page id is this page's id followed by the template id, so a
     * second click activates the open tab instead of opening another one.
     */
    private void openAdjSettingListPage() {
        if (this.isModified()) {
            this.getView().showTipNotification(ResManager.loadKDString("模板已修改，请先保存后再打开分录设置。", "InnerTradeTemplatePlugin_7", "fi-bcm-formplugin", new Object[0]));
        } else {
            InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
            if (!QueryServiceHelper.exists("bcm_papertemplate", templateModel.getId())) {
                this.getView().showErrorNotification(ResManager.loadKDString("模板未保存或已被删除，请先检查内部交易抵销模板。", "InnerTradeTemplatePlugin_8", "fi-bcm-formplugin", new Object[0]));
            } else {
                IFormView mainPageView = this.getView().getMainView();
                IFormView parentView = this.getView().getParentView();
                String pageId = this.getView().getPageId() + templateModel.getId();
                // An already open child is reused only when both the main view and the parent view
                // exist.
                if (mainPageView != null && mainPageView.getView(pageId) != null && parentView != null) {
                    IFormView childFormView = mainPageView.getView(pageId);
                    childFormView.activate();
                    this.getView().sendFormAction(childFormView);
                } else {
                    mainPageView = mainPageView == null ? this.getView() : mainPageView;
                    FormShowParameter param = new FormShowParameter();
                    param.setFormId("bcm_adjsettinglist");
                    param.setPageId(pageId);
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.getOpenStyle().setTargetKey("_submaintab_");
                    param.setCustomParam("KEY_MODEL_ID", getModelId() + "");
                    param.setCustomParam("templateid", templateModel.getId() + "");
                    param.setCustomParam("templatenumber", templateModel.getNumber());
                    // The child opens read-only when the user lacks modify permission or this page
                    // was opened with "read".
                    if (!this.checkPermModify() || this.getFormCustomParam("read") != null) {
                        param.setCustomParam("noModify", "true");
                    }

                    param.setCaption(ResManager.loadKDString("分录设置", "InnerTradeTemplatePlugin_9", "fi-bcm-formplugin", new Object[0]));
                    // Without a parent view, the form opens from this view and the action is sent
                    // to the main view; otherwise the parent view opens it.
                    if (parentView == null) {
                        this.getView().showForm(param);
                        this.getView().sendFormAction(mainPageView);
                    } else {
                        parentView.showForm(param);
                        this.getView().sendFormAction(parentView);
                    }
                }
            }
        }
    }

    /**
     * Opens a child form chosen by key. The defaults are a modal "bcm_papertemplate" form, which
     * explain_setting and baseinfo_setting keep and tell apart through their parameters. The
     * field-list, check and scope forms need the merge node, or seller and purchaser, to be set
     * first; otherwise a tip is shown and nothing opens. The close callback's action id is the
     * key, which closedCallBack switches on.
     */
    @SuppressWarnings({"all"})
    private void openFormPage(String formName) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_papertemplate");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        Map<String, Object> params;
        switch (formName) {
            case "bcm_papertpl_fieldlist":
                // A null or zero merge node means no extension data area is set yet.
                if (!Objects.isNull(templateModel.getMergeNode()) && templateModel.getMergeNode() != 0) {
                    formShowParameter.setFormId(formName);
                    formShowParameter.setRootPageId(this.getView().getPageId());
                    formShowParameter.setStatus(OperationStatus.ADDNEW);
                    // The field-list form opens in the main sub-tab area with its root page set to
                    // this page, unlike the other modal forms here.
                    formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                    formShowParameter.setCaption(ResManager.loadKDString("拓展数据公式设置", "InnerTradeTemplatePlugin_11", "fi-bcm-formplugin", new Object[0]));
                    formShowParameter.setCustomParam("templateid", templateModel.getId());
                    templateModel.removeSellerAndBueyerField();
                    List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
                    formShowParameter.setCustomParam("paperTemplateField", ObjectSerialUtil.toByteSerialized(paperTemplateField));
                    formShowParameter.setCustomParam("seller", templateModel.getSeller());
                    formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                    formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                    formShowParameter.setCustomParam("usage", templateModel.getUsage());
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_papertpl_fieldlist"));
                    break;
                }

                this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            case "explain_setting":
                // The description goes into the base parameters as plain text and is then replaced
                // by its serialized form under the same key.
                params = this.buildBaseParams(templateModel);
                if (Objects.nonNull(templateModel.getDescription())) {
                    params.put("description", ObjectSerialUtil.toByteSerialized(templateModel.getDescription()));
                }

                params.put("explain", "isexplain");
                formShowParameter.setCustomParams(params);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCaption(ResManager.loadKDString("编制说明", "InnerTradeTemplatePlugin_12", "fi-bcm-formplugin", new Object[0]));
                break;
            case "baseinfo_setting":
                params = this.buildBaseParams(templateModel);
                if (templateModel.getEffectivedata() != null) {
                    params.put("effectivedata", JSON.toJSONString(templateModel.getEffectivedata()));
                    params.put("effectivetext", templateModel.getEffectivetext());
                }

                formShowParameter.setCustomParams(params);
                // Looks for any other template in the same version group. "exist" is passed as
                // true when none is found.
                QFilter filter2 = new QFilter("id", "!=", templateModel.getId());
                QFilter filter = new QFilter("group", "=", templateModel.getGroup());
                QFilter[] filters = new QFilter[]{filter2, filter};
                boolean flag = QueryServiceHelper.exists("bcm_papertemplate", filters);
                formShowParameter.setCaption(ResManager.loadKDString("基本信息", "InnerTradeTemplatePlugin_13", "fi-bcm-formplugin", new Object[0]));
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setCustomParam("exist", !flag);
                formShowParameter.setCustomParam("tmplscene", toByteSerialized(templateModel.getTmplScene()));
                break;
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = new HashMap<>();
                dataModelInfo.put("usage", templateModel.getUsage());
                dataModelInfo.put("group", templateModel.getGroup());
                dataModelInfo.put("mergenode", templateModel.getMergeNode());
                dataModelInfo.put("seller", templateModel.getSeller());
                dataModelInfo.put("purchaser", templateModel.getPurchaser());
                // The new area start comes from the current selection, and the old start comes
                // from the stored area point, or "" when there is none.
                dataModelInfo.put("newAreaPointStart", this.getCurrentSelectAreaPointStart());
                dataModelInfo.put("oldAreaPointStart", templateModel.getAreaPoint() == null ? "" : templateModel.getAreaPoint().split(":")[0]);
                dataModelInfo.put("KEY_MODEL_ID", this.getModelId());
                formShowParameter.setCustomParams(dataModelInfo);
                formShowParameter.setFormId(formName);
                formShowParameter.setCaption(ResManager.loadKDString("数据模型设置", "InnerTradeTemplatePlugin_14", "fi-bcm-formplugin", new Object[0]));
                break;
            case "bcm_mffunctionset":
                // The check form needs both seller and purchaser set and non-zero.
                if (!Objects.isNull(templateModel.getSeller()) && !Objects.isNull(templateModel.getPurchaser()) && templateModel.getSeller() != 0L && templateModel.getPurchaser() != 0L) {
                    if (StringUtils.isNotEmpty(templateModel.getMfFormula())) {
                        formShowParameter.setCustomParam("formula", templateModel.getMfFormula());
                    }

                    formShowParameter.setCustomParam("seller", templateModel.getSeller());
                    formShowParameter.setCustomParam("purchaser", templateModel.getPurchaser());
                    formShowParameter.setCustomParam("templateid", templateModel.getId());
                    formShowParameter.setFormId(formName);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_mffunctionset"));
                    break;
                }

                this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            case "bcm_intrdimfieldscope":
                if (!Objects.isNull(templateModel.getMergeNode()) && templateModel.getMergeNode() != 0L) {
                    formShowParameter.setCustomParam("mergenode", templateModel.getMergeNode());
                    formShowParameter.setCustomParam("templateid", templateModel.getId());
                    formShowParameter.setCustomParam("model", this.getModelId());

                    List<PaperTemplateFieldEntry> fields = templateModel.getPaperTemplateField();
                    // Only non-zero dimension-model and extension-model field ids are sent, and
                    // only when the template has fields.
                    if (CollectionUtils.isNotEmpty(fields))
                        formShowParameter.setCustomParam("fieldRefIds", ObjectSerialUtil.toByteSerialized(fields.stream().map(PaperTemplateFieldEntry::getDimModelField).filter(id -> LongUtil.toLong(id) != 0).collect(Collectors.toSet())));
                    if (CollectionUtils.isNotEmpty(fields))
                        formShowParameter.setCustomParam("extfieldIds", ObjectSerialUtil.toByteSerialized(fields.stream().map(PaperTemplateFieldEntry::getExtModelField).filter(id -> LongUtil.toLong(id) != 0).collect(Collectors.toSet())));
                    // Dimensions tied to formula, merge or INTR_001 fields are sent so the scope
                    // form can treat them separately.
                    formShowParameter.setCustomParam("joinFieldDimensionIds", ObjectSerialUtil.toByteSerialized(getJoinFieldDimensionIds(templateModel)));
                    if (CollectionUtils.isNotEmpty(templateModel.getPaperTemplateDimFieldScopeEntry()))
                        formShowParameter.setCustomParam("paperTemplateDimFieldScope", ObjectSerialUtil.toByteSerialized(templateModel.getPaperTemplateDimFieldScopeEntry()));

                    formShowParameter.setFormId(formName);
                    formShowParameter.setCloseCallBack(new CloseCallBack(this, "bcm_intrdimfieldscope"));
                    break;
                }

                this.getView().showTipNotification(ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]));
                return;
            default:
                break;
        }

        // Applies after every case: the child opens read-only without modify permission, once
        // report records exist, or when the page is in "read" mode.
        if (!this.checkPermModify() || this.checkIsExistReportRecordByTemplateId(templateModel.getId()) || this.getFormCustomParam("read") != null) {
            formShowParameter.setCustomParam("noModify", "true");
        }

        CloseCallBack closeCallBack = new CloseCallBack(this, formName);
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Collects the shared base-info parameters. The template must have a catalog set, because its
     * id is read unguarded. Id and group are added only when valid longs, and description only
     * when non-empty.
     */
    private Map<String, Object> buildBaseParams(CommonPaperTemplateModel templateModel) {
        Map<String, Object> params = new HashMap(6);
        params.put("name", templateModel.getMultilingualName());
        params.put("number", templateModel.getNumber());
        params.put("KEY_MODEL_ID", templateModel.getModelId());
        params.put("permclass", templateModel.getPermClass());
        params.put("templatecatalog", templateModel.getTemplateCatalog().getId());
        params.put("usage", templateModel.getUsage());
        if (LongUtil.isvalidLong(templateModel.getId())) {
            params.put("id", templateModel.getId());
        }

        if (LongUtil.isvalidLong(templateModel.getGroup())) {
            params.put("group", templateModel.getGroup());
        }

        if (StringUtils.isNotEmpty(templateModel.getDescription())) {
            params.put("description", templateModel.getDescription());
        }

        return params;
    }

    @SuppressWarnings({"all"})
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        boolean isModify = false;
        boolean isShowTipModify = false;
        switch (action) {
            case "bcm_papertpl_fieldlist":
                Map<String, Object> data = (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                List<PaperTemplateFieldEntry> fieldList = (List<PaperTemplateFieldEntry>) data.get("formula");
                // Detects a change by comparing the serialized field lists case-insensitively. An
                // unchanged list leaves both flags false, although the returned list still
                // replaces the old one.
                isModify = isShowTipModify = !ObjectSerialUtil.toByteSerialized(fieldList).equalsIgnoreCase(ObjectSerialUtil.toByteSerialized(templateModel.getPaperTemplateField()));
                templateModel.setPaperTemplateField(fieldList);
                this.cacheTemplateModel(templateModel);
                break;
            case "explain_setting":
                this.fillBackDescInfo((Map) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "baseinfo_setting":
                this.fillBackBaseInfo((Map) ObjectSerialUtil.deSerializedBytes(returnData.toString()));
                isModify = true;
                break;
            case "bcm_papertpl_datamodel":
                Map<String, Object> dataModelInfo = (Map) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                Long newSeller = (Long) dataModelInfo.get("seller");
                Long newPurchaser = (Long) dataModelInfo.get("purchaser");
                Long newMergeNode = (Long) dataModelInfo.get("mergenode");
                String newAreaPointStart = (String) dataModelInfo.get("newAreaPointStart");
                // checkGroup can throw before anything is changed. clearMfFormula must run before
                // the setters, because it compares the old seller and purchaser with the new ones.
                checkGroup(templateModel, newMergeNode);
                clearMfFormula(templateModel, newSeller, newPurchaser);
                templateModel.setSeller(newSeller);
                templateModel.setPurchaser(newPurchaser);
                templateModel.setMergeNode(newMergeNode);
                // Recomputes the field area from the new start and the new merge node's field
                // count, then re-renders the field tab with refresh.
                this.setFiledArea(templateModel, newAreaPointStart);
                (new PaperViewSwitchers()).switchView("tab_field", this, SPREAD_KEY, true);
                isModify = true;
                break;
            case "spread_field_f7":
                this.handleReturnF7DataToCell(returnData);
                isModify = true;
                break;
            case "bcm_mffunctionset":
                isModify = isShowTipModify = this.handleReturnMfFormula(returnData, templateModel);
                break;
            case "selectFormula":
            case "setFormula":
                String formulaStr = returnData.toString();
                // Formulas referring to "template.data" are rejected with a notice and leave the
                // flags unchanged.
                if (formulaStr.contains("template.data")) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂不支持金额单位设置。", "InnerTradeTemplatePlugin_15", "fi-bcm-formplugin", new Object[0]));
                    return;
                }

                // The formula is written to the server sheet at the selector's start cell and
                // cached. handleCallBackFormula then sends it to the client.
                int row = this.getSpreadSelector().getStartRow();
                int col = this.getSpreadSelector().getStartCol();
                Cell formulaCell = this.getEffectiveSheet().getCell(row, col);
                formulaCell.setFormula(formulaStr);
                this.cacheSpreadModel();
                this.handleCallBackFormula(formulaStr);
                isModify = isShowTipModify = true;
                break;
            case "bcm_intrdimfieldscope":
                Map<String, Object> fieldScopeMap = (Map) ObjectSerialUtil.deSerializedBytes(returnData.toString());
                // The scope form reports its own modified state. Each returned entry is
                // re-parented to this template before the list replaces the old one.
                isModify = (Boolean) fieldScopeMap.get("is_modify");
                List<PaperTemplateDimFieldScopeEntry> fieldScope = (List) fieldScopeMap.get("dimFieldScope");
                for (PaperTemplateDimFieldScopeEntry entry : fieldScope) {
                    entry.setTemplate(templateModel);
                }
                templateModel.setPaperTemplateDimFieldScopeEntry(fieldScope);
                this.cacheTemplateModel(templateModel);
                break;
            default:
                break;
        }
        this.setModified(isModify || this.isModified());
        this.setShowTipModified(isShowTipModify || this.isShowTipModified());
        this.forcePushCache();
    }

    /**
     * Cleans the dimension scope before saving. Entries for join-field dimensions are dropped. Of
     * the rest, an entry is kept only when its dimension, or its extension field id when the
     * dimension is 0 or null, is an allowed id. The survivors are sorted by seq and renumbered
     * from 1, so seqs 3, 7, 9 become 1, 2, 3.
     */
    private void updateDimScope(InnerTradeTemplateModel template) {
        Set<Long> joinFieldDimensionIds = this.getJoinFieldDimensionIds(template);
        Long sellerDimId = MemberReader.getDimensionIdByNum(template.getModelId(), PresetConstant.ENTITY_DIM);
        Long buyerDimId = MemberReader.getDimensionIdByNum(template.getModelId(), PresetConstant.INTERNALCOMPANY_DIM);

        List<PaperTemplateDimFieldScopeEntry> dimFieldScopeEntrys = template.getPaperTemplateDimFieldScopeEntry();
        dimFieldScopeEntrys.removeIf(e -> joinFieldDimensionIds.contains(e.getDimension()) || joinFieldDimensionIds.contains(e.getExtendFieldId()));
        Set<Long> dimRefIds = template.getPaperTemplateField().stream().filter(e -> e.getDimModelField() != null && e.getDimModelField() != 0L).map(PaperTemplateFieldEntry::getDimModelField).collect(Collectors.toSet());
        List<IntrField> dimFields = ExtDimHelper.getDimFieldByRefIds(dimRefIds);
        // Allowed ids are the template's dimension fields, the entity and internal-company
        // dimensions, and the extension fields picked below.
        Set<Long> dimIds = dimFields.stream().map(IntrField::getId).collect(Collectors.toSet());
        dimIds.add(sellerDimId);
        dimIds.add(buyerDimId);
        Set<Long> extFieldIds = template.getPaperTemplateField().stream().map(PaperTemplateFieldEntry::getExtModelField).filter(extModelField -> LongUtil.toLong(extModelField) != 0).collect(Collectors.toSet());
        // Extension fields qualify when they are enum-typed and not INTR_000, or when they link to
        // a dimension, whatever their type.
        Set<Long> extFieldEnumId = ExtDimHelper.getExtendFieldsByRefIds(template.getModelId(), extFieldIds).stream()
                .filter(e -> DataTypeEnum.ENUMTP.getOIndex().equals(e.getDataType()) && !"INTR_000".equals(e.getNumber()) || e.isLinkDim())//关联维度按枚举一样处理
                .map(IntrField::getId).collect(Collectors.toSet());
        dimIds.addAll(extFieldEnumId);
        dimFieldScopeEntrys.removeIf(e -> !dimIds.contains(LongUtil.toLong(e.getDimension()) != 0 ? e.getDimension() : e.getExtendFieldId()));
        dimFieldScopeEntrys.sort(Comparator.comparingInt(DynaEntryObject::getSeq));
        for (int i = 0; i < dimFieldScopeEntrys.size(); i++) {
            dimFieldScopeEntrys.get(i).setSeq(i + 1);
        }
    }

    /**
     * Usage "0" is the offset usage. Under it, INTR_001 fields count as joined along with fields
     * that have a formula or the merge flag. Each field resolves to its IntrField id through the
     * dimension ref, or the extension ref when the dimension ref is 0. An unresolved field
     * contributes 0L to the set.
     */
    private Set<Long> getJoinFieldDimensionIds(InnerTradeTemplateModel template) {
        boolean isMergeUsage = "0".equals(template.getUsage());//抵销用途

        List<PaperTemplateFieldEntry> mergeField = template.getPaperTemplateField().stream()
                .filter(e -> StringUtils.isNotEmpty(e.getFormula()) || e.isMerge() || isMergeUsage && "INTR_001".equals(e.getExtModelFieldNumber()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(mergeField)) {
            return mergeField.stream()
                    .map(e -> {
                        IntrField dimField = ExtDimHelper.getTmpFieldByRefId(LongUtil.toLong(e.getDimModelField()) != 0 ? e.getDimModelField() : e.getExtModelField());
                        if (dimField != null) {
                            return dimField.getId();
                        }
                        return 0L;
                    })
                    .collect(Collectors.toSet());
        }

        return new HashSet<>(16);
    }


    /**
     * The area starts at the given address and spans the merge node's field count plus one through
     * ExcelUtils.offsetAxisByCol; for example, 4 fields give an offset of 5. The result is stored
     * as "start:end", and the "initField" flag is cached.
     */
    private void setFiledArea(CommonPaperTemplateModel templateModel, String start) {
        List<IntrField> fields = ExtDimHelper.getTmpFieldByExtModelId(templateModel.getMergeNode());
        String end = ExcelUtils.offsetAxisByCol(start, fields.size() + 1);
        String areaPoint = start + ":" + end;
        templateModel.setAreaPoint(areaPoint);
        this.cacheTemplateModel(templateModel);
        this.getPageCache().put("initField", "true");
    }

    private void fillBackDescInfo(Map<String, Object> param) {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        if (Objects.nonNull(param.get("description"))) {
            String desc = (String) param.get("description");
            templateModel.setDescription(desc);
        }

        // The serialized model is written under "paper_template_model" as well as through
        // cacheTemplateModel.
        this.getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
        this.cacheTemplateModel(templateModel);
    }

    /**
     * Applies the base-info result; a null or empty map is ignored. Most fields change only when
     * present, but the permission class is cleared when absent. Effective text and data are always
     * overwritten, becoming null when missing.
     */
    private void fillBackBaseInfo(Map<String, Object> param) {
        if (!Objects.isNull(param) && param.size() != 0) {
            InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
            if (Objects.nonNull(param.get("templatecatalog"))) {
                Long catalogId = (Long) param.get("templatecatalog");
                PaperTemplateCatalog catalog = new PaperTemplateCatalog();
                DynamicObject dyna = QueryServiceHelper.queryOne(catalog.getDataEntityNumber(), "id,name,longnumber", new QFilter[]{new QFilter("id", "=", catalogId)});
                catalog.setId(catalogId);
                catalog.setName(dyna.getString("name"));
                String longnumber = dyna.getString("longnumber");
                templateModel.setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
                templateModel.setTemplateCatalog(catalog);
            }

            if (Objects.nonNull(param.get("model"))) {
                Long modelId = (Long) param.get("model");
                templateModel.setModelId(modelId);
            }

            if (Objects.nonNull(param.get("scenario"))) {
                Long scenarioId = (Long) param.get("scenario");
                templateModel.setScenario(scenarioId);
            }

            if (Objects.nonNull(param.get("permclass"))) {
                Long permClassId = (Long) param.get("permclass");
                templateModel.setPermClass(permClassId);
            } else {
                templateModel.setPermClass((Long) null);
            }

            if (Objects.nonNull(param.get("mutiname"))) {
                templateModel.setName(param.get("mutiname"));
            }

            if (Objects.nonNull(param.get("number"))) {
                String number = (String) param.get("number");
                templateModel.setNumber(number);
            }

            if (Objects.nonNull(param.get("description"))) {
                String desc = (String) param.get("description");
                templateModel.setDescription(desc);
            }

            if (Objects.nonNull(param.get("tmpl_scene_cache"))) {
                templateModel.setTmplScene((Map) deSerializedBytes(param.get("tmpl_scene_cache").toString()));
            }

            Object text = param.get("effectivetext");
            templateModel.setEffectivetext(text == null ? null : text.toString());
            templateModel.setEffectivedata((Map) param.get("effectivedata"));
            this.getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
            this.cacheTemplateModel(templateModel);
        }
    }

    /**
     * Saves directly only from the style tab; on any other tab, beforeItemClick has already queued
     * the save behind a tab switch.
     */
    protected void handleSaveEvent() {
        if ("tab_style".equals(this.getPageCache().get("tab_current_key"))) {
            this.invokeSaveEvent();
        }
    }

    /**
     * Asks the client for the spread JSON with the "actionSave" callback, so the save itself runs
     * in actionSave once the JSON arrives.
     */
    private void invokeSaveEvent() {
        Map<String, String> params = new HashMap();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
    }

    /**
     * Client callback that persists the template. isNew is read before any writes so the operation
     * log can tell add from edit. Formulas are copied from the client JSON into the server sheet,
     * the sheet is serialized into the template, the dimension scope is cleaned, and the field
     * layout is validated. Then the record is written in a new transaction.
     */
    public void actionSave(String spreadJson) {
        InnerTradeTemplateModel template = (InnerTradeTemplateModel) this.getTemplateModel();
        long templateId = template.getId();
        boolean isNew = !QueryServiceHelper.exists("bcm_papertemplate", templateId);
        template.setSpreadJson(spreadJson);
        syncFrontFormulasToSpreadModel(spreadJson);
        // A pending show-tip change stamps the current time into the sheet's user objects under
        // "intr_show_tip_date" before the sheet is serialized.
        if (isShowTipModified()) {
            this.getEffectiveSheet().putUserObject("intr_show_tip_date", new Date());
        }

        template.setData(getSpreadModelSerial());
        this.updateDimScope(template);
        LinkedHashMap<String, String> templateFieldInfo = this.getTemplateFieldInfo();
        // checkFieldCanToSave either returns true or throws, so a failed check ends the save with
        // its message and writes nothing.
        if (this.checkFieldCanToSave(templateFieldInfo, template)) {
            if (template.getSequence() == null) {
                // A template without a sequence gets the count of templates in the model plus one;
                // for example, 5 existing templates give 6.
                DynamicObject count = QueryServiceHelper.queryOne("bcm_papertemplate", "count(*) as num", new QFilter[]{new QFilter("model", "=", template.getModelId())});
                template.setSequence(count.getInt("num") + 1);
            }

            TXHandle th = TX.requiresNew();
            Throwable e = null;

            try {
                try {
                    // Existing records get modifier fields. A new record gets version 1, the
                    // creator, status "1", a new group id and the model's begin date as its
                    // effective date.
                    if (QueryServiceHelper.exists("bcm_papertemplate", template.getId())) {
                        template.setModifierId(this.getUserId());
                        template.setModifyTime(TimeServiceHelper.now());
                    } else {
                        template.setVersionNumber(new BigDecimal(1));
                        template.setCreatorId(Long.parseLong(RequestContext.get().getUserId()));
                        template.setCreateTime(TimeServiceHelper.now());
                        template.setStatus("1");
                        template.setGroup(GlobalIdUtil.genGlobalLongId());
                        template.setEffectiveDate(EntityVersioningUtil.getModelBeginDate(template.getModelId()));
                    }

                    // Validation has already required a scene with non-empty items, so
                    // getTmplScene is non-null here.
                    PaperTemplateHelper.saveTmplScene(template.getModelId(), PaperTemplateTypeEnum.INNERTRADE, template.getGroup(), (List) template.getTmplScene().get("items"));
                    template.removeSellerAndBueyerField();
                    DynamicObject t = template.genDynamicObject();
                    // The stored row with this primary key is deleted and then written again, so
                    // the generated object replaces the whole stored record.
                    BusinessDataWriter.delete(t.getDataEntityType(), new Object[]{t.getPkValue()});
                    BusinessDataWriter.save(t.getDataEntityType(), new Object[]{t});
                    // Moves every version sharing this template's group into the template's
                    // catalog, saving them with SaveServiceHelper.
                    PaperTemplateService.moveAllVersion2Catalog(Lists.newArrayList(new Object[]{t.getLong("id")}), this.getModelId(), t.getLong("templatecatalog"), Collections.singleton(t.getLong("group")), (dynaObjs) -> {
                        SaveServiceHelper.save((DynamicObject[]) dynaObjs);
                    });

                    //保存模板的权限分类
                    PermClassEntityHelper.savePermClass(t, ConvertUtil.convertObjToLong(this.getModelId()));

                    // The saved model is cached and a success log written only after every write
                    // inside the transaction has succeeded.
                    this.cacheTemplateModel(template);
                    this.addOperationLog(isNew, true);
                } catch (Exception ex) {
                    th.markRollback();
                    this.addOperationLog(isNew, false);
                    throw new KDBizException(ex, new ErrorCode("inner_tpl_0000", "Paper Template Save Error."), new Object[0]);
                }
            } catch (Throwable t) {
                e = t;
                throw t;
            } finally {
                // The transaction handle is always closed. If an error is already propagating, a
                // failure to close is attached to it as suppressed instead of replacing it.
                if (th != null) {
                    if (e != null) {
                        try {
                            th.close();
                        } catch (Throwable closeEx) {
                            e.addSuppressed(closeEx);
                        }
                    } else {
                        th.close();
                    }
                }

            }

            // Only the modified flag is cleared after a successful save; the show-tip flag is left
            // as it was.
            this.setModified(false);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "InnerTradeTemplatePlugin_16", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Maps each cell address in the field area to the field number stored on that cell, in column
     * order. The area lies on a single row from the start column to the end column. Seller and
     * buyer columns are recognized even without a number: if no cell carries the seller number and
     * the first cell's text equals the seller name, that cell is added. The same is done for the
     * buyer with the second cell.
     */
    private LinkedHashMap<String, String> getTemplateFieldInfo() {
        LinkedHashMap<String, String> fieldLocationMap = new LinkedHashMap(16);
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (StringUtil.isEmptyString(areaPoint)) {
            return fieldLocationMap;
        } else {
            String start = areaPoint.split(":")[0];
            String end = areaPoint.split(":")[1];
            int row = ExcelUtils.pos2Y(start);
            int startCol = ExcelUtils.pos2X(start);
            int endCol = ExcelUtils.pos2X(end);
            Sheet sheet = this.getEffectiveSheet();

            for (int i = startCol; i <= endCol; ++i) {
                Cell cell = sheet.getCell(row, i);
                String extMemberNumber = (String) cell.getUserObject("number");
                if (extMemberNumber != null) {
                    fieldLocationMap.put(cell.getExcelAxis(), extMemberNumber);
                }
            }

            Cell sellCell = sheet.getCell(row, startCol);
            Cell buyCell = sheet.getCell(row, startCol + 1);
            Collection<String> fileNumbers = fieldLocationMap.values();
            if (!fileNumbers.contains(IntrConstant.FIELD_ORG_NUMBER) && IntrConstant.getSellerName().equals(sellCell.getValue())) {
                fieldLocationMap.put(sellCell.getExcelAxis(), IntrConstant.FIELD_ORG_NUMBER);
            }

            if (!fileNumbers.contains(IntrConstant.FIELD_IC_NUMBER) && IntrConstant.getBuyerName().equals(buyCell.getValue())) {
                fieldLocationMap.put(buyCell.getExcelAxis(), IntrConstant.FIELD_IC_NUMBER);
            }

            return fieldLocationMap;
        }
    }

    /**
     * Validates the field layout and returns only true; every failure throws with a message. A
     * field area and a merge node are needed. The group rule must hold, and the merge node's data
     * model must not be used by another template group. Under offset usage with a reconciliation
     * formula set, an INTR_000 field is required. Business type INTR_001, seller and buyer fields,
     * and scene items must all be present, and no field number may sit in two cells.
     */
    private boolean checkFieldCanToSave(LinkedHashMap<String, String> fieldLocationMap, InnerTradeTemplateModel templateModel) {
        boolean isMergeUsage = "0".equals(templateModel.getUsage());
        Long extModelId = templateModel.getMergeNode();
        String formula;
        if (!fieldLocationMap.isEmpty() && extModelId != null) {
            this.checkGroup(templateModel, extModelId);
            Map<Long, ExtTemplateDto> usedExtDataModels = IntrTemplateHelper.queryUsedExtDataModelIds(templateModel.getModelId(), templateModel.getGroup());
            // The message says whether the conflicting user is another inner-trade template or a
            // report template.
            if (usedExtDataModels.containsKey(extModelId)) {
                ExtTemplateDto tmpl = (ExtTemplateDto) usedExtDataModels.get(extModelId);
                if (tmpl.isIntr()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("合并方数据模型已被内部交易抵销模板 %1$s(%2$s) 使用。", "InnerTradeTemplatePlugin_17", "fi-bcm-formplugin", new Object[0]), tmpl.getName(), tmpl.getNumber()));
                }

                throw new KDBizException(String.format(ResManager.loadKDString("合并方数据模型已被报表模板 %1$s(%2$s) 使用。", "InnerTradeTemplatePlugin_18", "fi-bcm-formplugin", new Object[0]), tmpl.getName(), tmpl.getNumber()));
            } else if (!isMergeUsage || StringUtil.isEmptyString(templateModel.getMfFormula()) || this.checkDiffFieldInTmplFields(templateModel)) {
                formula = "INTR_001";
                if (fieldLocationMap.containsValue(formula)) {
                    if (!fieldLocationMap.containsValue(IntrConstant.FIELD_ORG_NUMBER)) {
                        throw new KDBizException(ResManager.loadKDString("没有选择销售方字段，请重新选择。", "InnerTradeTemplatePlugin_21", "fi-bcm-formplugin", new Object[0]));
                    } else if (!fieldLocationMap.containsValue(IntrConstant.FIELD_IC_NUMBER)) {
                        throw new KDBizException(ResManager.loadKDString("没有选择采购方字段，请重新选择。", "InnerTradeTemplatePlugin_22", "fi-bcm-formplugin", new Object[0]));
                    } else if (templateModel.getTmplScene() == null) {
                        throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。", "InnerTradeTemplatePlugin_23", "fi-bcm-formplugin", new Object[0]));
                    } else {
                        List<Map<String, Object>> items = (List) templateModel.getTmplScene().get("items");
                        if (CollectionUtils.isEmpty(items)) {
                            throw new KDBizException(ResManager.loadKDString("基本信息中没有设置适用情景。", "InnerTradeTemplatePlugin_23", "fi-bcm-formplugin", new Object[0]));
                        } else {
                            // Groups cell addresses by field number. For example, INTR_002 in C3
                            // and E3 yields one message naming "C3,E3", and all such messages are
                            // joined with ";".
                            Map<String, List<String>> fieldMap = new HashMap();
                            Iterator iterator = fieldLocationMap.entrySet().iterator();

                            while (iterator.hasNext()) {
                                Map.Entry<String, String> entry = (Map.Entry) iterator.next();
                                List<String> locationList = (List) fieldMap.get(entry.getValue());
                                if (locationList != null) {
                                    locationList.add(entry.getKey());
                                } else {
                                    locationList = new ArrayList(10);
                                    locationList.add(entry.getKey());
                                    fieldMap.put(entry.getValue(), locationList);
                                }
                            }

                            List<String> msg = new ArrayList(10);
                            iterator = fieldMap.entrySet().iterator();

                            while (iterator.hasNext()) {
                                Map.Entry<String, List<String>> entry = (Map.Entry) iterator.next();
                                if (((List) entry.getValue()).size() > 1) {
                                    msg.add(String.format(ResManager.loadKDString("%s存在相同成员。", "InnerTradeTemplatePlugin_24", "fi-bcm-formplugin", new Object[0]), String.join(",", (Iterable) entry.getValue())));
                                }
                            }

                            if (!msg.isEmpty()) {
                                formula = String.join(";", msg);
                                throw new KDBizException(formula);
                            } else {
                                return true;
                            }
                        }
                    }
                } else {
                    throw new KDBizException(ResManager.loadKDString("没有选择业务类型字段，请重新选择。", "InnerTradeTemplatePlugin_20", "fi-bcm-formplugin", new Object[0]));
                }
            } else {
                formula = ResManager.loadKDString("“对账设置”已设置，模板字段必须包含“INTR_000 交易差额项”成员。", "InnerTradeTemplatePlugin_19", "fi-bcm-formplugin", new Object[0]);
                throw new KDBizException(formula);
            }
        } else {
            formula = ResManager.loadKDString("请先设置“拓展数据区域”。", "InnerTradeTemplatePlugin_10", "fi-bcm-formplugin", new Object[0]);
            throw new KDBizException(formula);
        }
    }

    /**
     * 检查分组
     */
    private void checkGroup(InnerTradeTemplateModel templateModel, Long newExtModnewelId) {
        if (templateModel.getVersionNumber() != null && BigDecimal.valueOf(1d).compareTo(templateModel.getVersionNumber()) < 0) {
            Long newGroupId = IntrTemplateHelper.getGroupIdByExtModelId(newExtModnewelId);
            DynamicObjectCollection tempGroups = IntrTemplateHelper.getTemplateByGroup(templateModel.getModelId(), templateModel.getGroup());
            if (CollectionUtils.isNotEmpty(tempGroups)) {
                Long oldGroupId = IntrTemplateHelper.getGroupIdByExtModelId(tempGroups.get(0).getLong("mergenode.id"));

                if (oldGroupId != null) {
                    if (!oldGroupId.equals(newGroupId)) {
                        throw new KDBizException(ResManager.loadKDString("同一个模板的“合并方模型”只能选择同一个拓展维字段分组的模型。", "InnerTradeTemplatePlugin_25", "fi-bcm-formplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * True when any template field has extension number INTR_000; an empty field list gives false.
     */
    private boolean checkDiffFieldInTmplFields(InnerTradeTemplateModel templateModel) {
        if (CollectionUtils.isEmpty(templateModel.getPaperTemplateField())) {
            return false;
        }
        return templateModel.getPaperTemplateField().stream().anyMatch(e -> "INTR_000".equals(e.getExtModelFieldNumber()));
    }

    /**
     * Opens the field picker for a clicked F7 cell, filtered to the merge node's fields with
     * buy/sell fields included. The result returns under "spread_field_f7".
     */
    public void spreadF7Click(int row, int col) {
        super.spreadF7Click(row, col);
        Long mergeNode = this.getTemplateModel().getMergeNode();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_structofextend_f7");
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("字段成员列表", "InnerTradeTemplatePlugin_26", "fi-bcm-formplugin", new Object[0]));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "spread_field_f7"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        formShowParameter.setCustomParam("filterModelId", mergeNode);
        formShowParameter.setCustomParam("isShowBuySellField", true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Expects a Tuple of (model id, Tuple whose first item is the field id); any other result is
     * ignored. The resolved field is written to the cell recorded when F7 was clicked.
     */
    @SuppressWarnings({"all"})
    private void handleReturnF7DataToCell(Object returnData) {
        if (returnData instanceof Tuple) {
            Tuple data = (Tuple) returnData;
            Tuple<Long, String, String> fieldTuple = (Tuple) data.p2;
            IntrField field = ExtDimHelper.getTmpFieldInfoById(LongUtil.toLong(data.p1), (Long) fieldTuple.p1);
            this.setFiledIdToCell(field, this.getF7SelectRow(), this.getF7SelectCol());
        }
    }

    /**
     * Writes a field onto a cell, or clears the cell's value and user objects when field is null.
     * It then pushes the cell to the client and rebuilds the template's field list from the area.
     */
    @SuppressWarnings("all")
    private void setFiledIdToCell(IntrField field, int row, int col) {
        Cell cell = this.getEffectiveSheet().getCell(row, col);
        if (field != null) {
            cell.setValue(field.getName());
            cell.setUserObject("fieldId", field.getExtFieldRefId());
            cell.setUserObject("fieldType", field.getExtFieldRefType());
            cell.setUserObject("number", field.getNumber());
            cell.setUserObject("name", field.getName());
        } else {
            cell.setValue((Object) null);
            cell.getUserObject().clear();
        }
        this.invokeJsUpdateCellValues(row, col, field);
        this.updateTemplateModelField();
    }

    /**
     * Fills back a lookup choice by resolving the chosen id as a field ref id.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        long filedId = arg.getId();
        IntrField field = ExtDimHelper.getTmpFieldByRefId(filedId);
        this.setFiledIdToCell(field, arg.getR(), arg.getC());
    }

    /**
     * Answers a typed lookup in an F7 cell. It matches the extension field name or number against
     * the value wrapped in the client's left and right patterns, limited to the merge node. The
     * page size defaults to 20 when the client asks for none, and the 1-based start is shifted to
     * 0-based. Each hit goes back as [id, number, name] for the requesting row and column.
     */
    public void spreadF7LookUpData(LookUpDataArgs args) {
        Long mergeNode = this.getTemplateModel().getMergeNode();

        ORM orm = ORM.create();
        QFilter filterName = new QFilter("extfield.name", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterNumber = new QFilter("extfield.number", "like", args.getLeft() + args.getValue().trim() + args.getRight());
        QFilter filterExtModel = new QFilter("extmodelid", "=", mergeNode);
        int top = args.getCountEnd() > 0 ? args.getCountEnd() : 20;
        DataSet ds = orm.queryDataSet(this.getClass().getName(), "bcm_extmodelfield", "id,extfield.number,extfield.name", new QFilter[]{filterName.or(filterNumber), filterExtModel}, "extfield.number", top);
        DynamicObjectCollection queryCollection = orm.toPlainDynamicObjectCollection(ds, args.getCountStart() - 1, top);
        Map<String, Object> data = new HashMap();
        List<Object> arrayList = new ArrayList();

        for (Object o : queryCollection) {
            DynamicObject object = (DynamicObject) o;
            List<Object> arr = new ArrayList();
            arr.add(object.getString("id"));
            arr.add(object.getString("extfield.number"));
            arr.add(object.getString("extfield.name"));
            arrayList.add(arr);
        }

        data.put("data", arrayList);
        data.put("r", args.getR());
        data.put("c", args.getC());
        this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[]{data});
    }

    /**
     * While a field area is set, a column deletion covering more than one column is cancelled. Row
     * changes and additions pass unchecked here.
     */
    private void operationCheck(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (!StringUtil.isEmptyString(areaPoint)) {
            ActionName actionname = info.getActionname();
            if (ActionName.REMOVE_COL == actionname && info.getOperationdata().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("删除列失败，每次只能删除1列。", "InnerTradeTemplatePlugin_27", "fi-bcm-formplugin", new Object[0]));
                notifyEvent.setCancel(true);
            }

        }
    }

    /**
     * Mirrors the server-side operation on the client by calling the same spread method with its
     * data and undo flag. Pasted copies are applied without copying style. The stored field area
     * is then shifted to match.
     */
    private void invokeAddOrRemove(NotifyEvent notifyEvent) {
        AskExcuteInfo info = (AskExcuteInfo) notifyEvent.getSource();
        LinkedHashMap<String, Object> map = new LinkedHashMap();
        map.put("status", true);
        map.put("data", info.getOperationdata());
        map.put("isUndo", info.isUndo());
        if (ActionName.INSERT_COPIED_CELL == info.getActionname()) {
            map.put("copyStyle", false);
        }

        ((IClientViewProxy) this.getView().getService(IClientViewProxy.class)).invokeControlMethod(SPREAD_KEY, info.getMethod().getMethod(), new Object[]{map});
        this.syncFieldArea(info);
    }

    /**
     * Shifts the area's row and column indexes after a structural edit, using the first index of
     * the operation data. For example, with columns 2..5, adding 2 columns at index 1 gives 4..7,
     * and removing at index 3 gives 2..4. Additions after column 5 change nothing. Removals shift
     * by exactly one whatever their size.
     */
    private void syncFieldArea(AskExcuteInfo info) {
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (!StringUtil.isEmptyString(areaPoint)) {
            String start = areaPoint.split(":")[0];
            String end = areaPoint.split(":")[1];
            int row = ExcelUtils.pos2Y(start);
            int startCol = ExcelUtils.pos2X(start);
            int endCol = ExcelUtils.pos2X(end);
            ActionName actionname = info.getActionname();
            Integer index = (Integer) info.getOperationdata().get(0);
            int insertCount = info.getOperationdata().size();
            if (EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) {
                if (index < startCol) {
                    if (EventConstant.ActionName.ADD_COL == actionname) {
                        startCol += insertCount;
                        endCol += insertCount;
                    } else {
                        --startCol;
                        --endCol;
                    }
                } else if (index <= endCol) {
                    if (EventConstant.ActionName.ADD_COL == actionname) {
                        endCol += insertCount;
                    } else {
                        --endCol;
                    }
                }
            } else if ((EventConstant.ActionName.ADD_ROW == actionname || EventConstant.ActionName.REMOVE_ROW == actionname) && index <= row) {
                if (EventConstant.ActionName.ADD_ROW == actionname) {
                    row += insertCount;
                } else {
                    --row;
                }
            }

            start = ExcelUtils.xy2Pos(startCol, row);
            end = ExcelUtils.xy2Pos(endCol, row);
            this.getTemplateModel().setAreaPoint(start + ":" + end);
            this.cacheTemplateModel();
            // Only column changes can move fields within the row, so only they rebuild the field
            // list.
            if (EventConstant.ActionName.ADD_COL == actionname || EventConstant.ActionName.REMOVE_COL == actionname) {
                this.updateTemplateModelField();
            }

        }
    }

    /**
     * Rebuilds the template's field list from the cells of the field area, numbered in column
     * order from 1. Entries that already exist are reused by field number, so their formulas and
     * settings survive a move. New numbers get fresh entries with the cell's field ref, the merge
     * node as extension model and execute seq 1.
     */
    private void updateTemplateModelField() {
        InnerTradeTemplateModel templateModel = (InnerTradeTemplateModel) this.getTemplateModel();
        String areaPoint = this.getTemplateModel().getAreaPoint();
        if (!StringUtil.isEmptyString(areaPoint)) {
            String start = areaPoint.split(":")[0];
            String end = areaPoint.split(":")[1];
            int row = ExcelUtils.pos2Y(start);
            int startCol = ExcelUtils.pos2X(start);
            int endCol = ExcelUtils.pos2X(end);
            Sheet sheet = this.getEffectiveSheet();
            List<PaperTemplateFieldEntry> paperTemplateField = templateModel.getPaperTemplateField();
            // The lookup map must be built before the list is cleared, because both come from the
            // same list.
            Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = this.getFieldFormulaInfoMap(templateModel);
            paperTemplateField.clear();
            int seq = 1;

            for (int i = startCol; i <= endCol; ++i) {
                Cell cell = sheet.getCell(row, i);
                String number = (String) cell.getUserObject("number");
                if (number != null) {
                    PaperTemplateFieldEntry fieldEntry = fieldFormulaInfoMap.get(number);
                    if (fieldEntry == null) {
                        fieldEntry = new PaperTemplateFieldEntry(templateModel);
                        fieldEntry.setFieldId((String) cell.getUserObject("fieldType"), (Long) cell.getUserObject("fieldId"));
                        fieldEntry.setExtModelFieldNumber(number);
                        fieldEntry.setExtModelId(templateModel.getMergeNode());
                        fieldEntry.setExecuteSeq(1);
                    }

                    fieldEntry.setSeq(seq++);
                    paperTemplateField.add(fieldEntry);
                }
            }

            templateModel.setPaperTemplateField(paperTemplateField);
            this.cacheTemplateModel(templateModel);
            this.cacheSpreadModel();
            this.forcePushCache();
        }
    }

    /**
     * Indexes the current field entries by extension field number; when two entries share a
     * number, the later one wins.
     */
    private Map<String, PaperTemplateFieldEntry> getFieldFormulaInfoMap(InnerTradeTemplateModel templateModel) {
        List<PaperTemplateFieldEntry> fieldFormulaInfo = templateModel.getPaperTemplateField();
        Map<String, PaperTemplateFieldEntry> fieldFormulaInfoMap = new HashMap(16);
        Iterator iterator = fieldFormulaInfo.iterator();

        while (iterator.hasNext()) {
            PaperTemplateFieldEntry fieldEntry = (PaperTemplateFieldEntry) iterator.next();
            fieldFormulaInfoMap.put(fieldEntry.getExtModelFieldNumber(), fieldEntry);
        }

        return fieldFormulaInfoMap;
    }

    /**
     * The modified flag lives in the page cache so it survives across requests; the save, refresh
     * and close logic read it.
     */
    private void setModified(boolean isModified) {
        this.cacheTrueOrFalseFlag("is_modify", isModified);
    }

    private boolean isModified() {
        return this.isTrueFlagInCache("is_modify");
    }

    /**
     * Separate flag for changes that should stamp a show-tip date at save time.
     */
    private void setShowTipModified(boolean isShowTipModified) {
        this.cacheTrueOrFalseFlag("is_show_tip_modify", isShowTipModified);
    }

    private boolean isShowTipModified() {
        return this.isTrueFlagInCache("is_show_tip_modify");
    }

    /**
     * Returns true whenever there are unsaved changes, so callers stop. A confirm dialog is shown
     * only for refresh and close, and its Yes answer is handled in confirmCallBack.
     */
    private boolean checkIsModified(String key) {
        if (this.isModified()) {
            if ("btn_refresh".equals(key)) {
                this.getView().showConfirm(ResManager.loadKDString("模板已修改，刷新会丢失修改的内容，是否确认刷新？", "InnerTradeTemplatePlugin_28", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
            } else if ("btn_close".equals(key)) {
                this.getView().showConfirm(ResManager.loadKDString("模板已修改，退出会丢失修改的内容，是否确认退出？", "InnerTradeTemplatePlugin_29", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(key, this));
            }

            return true;
        } else {
            return false;
        }
    }

    @SuppressWarnings("all")
    private boolean handleReturnMfFormula(Object returnData, InnerTradeTemplateModel templateModel) {
        if (Objects.isNull(returnData)) {
            return false;
        } else {
            Map<String, Object> returnMap = (HashMap) returnData;
            String formulaText = returnMap.get("formula").toString();
            String oldFormula = templateModel.getMfFormula();
            if (!Objects.equals(oldFormula, formulaText)) {
                templateModel.setMfFormula(formulaText);
                this.getPageCache().put("paper_template_model", toSerialTemplateModel(templateModel));
                this.cacheTemplateModel(templateModel);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Clears the reconciliation formula when the seller or purchaser changes, since that formula
     * is tied to the previous pair; null-safe comparison treats null equal to null.
     */
    private void clearMfFormula(InnerTradeTemplateModel templateModel, Long newSeller, Long newPurchaser) {
        if (!Objects.equals(templateModel.getSeller(), newSeller) || !Objects.equals(templateModel.getPurchaser(), newPurchaser)) {
            templateModel.setMfFormula("");
        }

    }

    /**
     * Logs add or edit with the number and name of the template held in the superclass field.
     */
    private void addOperationLog(boolean isNew, boolean success) {
        OpNameMultiLangEnumBridge operation = isNew ? this.getOperationNew() : this.getOperationEdit();
        String status = success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName();
        this.writeOperationLog(operation, this.template.getNumber(), this.template.getName(), status);
    }

    private OpNameMultiLangEnumBridge getOperationNew() {
        return new OpNameMultiLangEnumBridge("新增模板", "InnerTradeTemplatePlugin_30", "fi-bcm-formplugin", "Add template");
    }

    private OpNameMultiLangEnumBridge getOperationEdit() {
        return new OpNameMultiLangEnumBridge("修改模板", "InnerTradeTemplatePlugin_31", "fi-bcm-formplugin", "Update template");
    }

    public boolean checkIsExistReport() {
        return this.checkIsExistReportRecordByTemplateId(this.getTemplateModel().getId());
    }

    /**
     * Queries for report records of the template once per page and caches the answer as text, so
     * records created later are not seen until the cache entry is removed.
     */
    private boolean checkIsExistReportRecordByTemplateId(long templateId) {
        String hasReportStr = (String) this.getPageCache().get("intr_template_report");
        if (StringUtils.isBlank(hasReportStr)) {
            boolean hasReport = QueryServiceHelper.exists("bcm_intrreportentity", new QFilter[]{new QFilter("papertemplate", "=", templateId)});
            this.getPageCache().put("intr_template_report", String.valueOf(hasReport));
            return hasReport;
        } else {
            return Boolean.parseBoolean(hasReportStr);
        }
    }

    /**
     * Formula editing works only on the style tab. An empty cell formula opens the picker.
     * Otherwise control characters are stripped and the formula is parsed to choose an editor. Any
     * exception raised while parsing or opening the editor surfaces as a parse-error message.
     */
    public void showFormulaPanel(int row, int col) {
        String tab = this.getCurrentViewTabKey();
        if (!"tab_style".equals(tab)) {
            this.getView().showTipNotification(ResManager.loadKDString("当前页签不支持公式编辑，请在底稿表样页签进行公式编辑。", "InnerTradeTemplatePlugin_32", "fi-bcm-formplugin", new Object[0]));
        } else {
            if (this.getEffectiveSheet() != null && row >= 0 && col >= 0) {
                Cell cell = this.getEffectiveSheet().getCell(row, col);
                String formula = cell.getFormula();
                if (StringUtils.isEmpty(formula)) {
                    this.showFormulaList(formula);
                } else {
                    try {
                        formula = formula.replaceAll("\\p{C}", "");
                        Expression e = ExcelFormulaPaserHelper.parse(formula);
                        this.openFormulaEdit(e, formula);
                    } catch (Exception ex) {
                        throw new KDBizException(ResManager.loadKDString("公式解析错误。", "InnerTradeTemplatePlugin_33", "fi-bcm-formplugin", new Object[0]));
                    }
                }

            }
        }
    }

    /**
     * Registers the newrptinfo custom function with the client spread, giving its argument count,
     * return type 1, optional minimum argument count and a description. Nothing is registered when
     * the formula cannot be loaded.
     */
    private void registerFormula() {
        Formula f = ResourcesLoaderUtil.getFormulaByNumber("newrptinfo");
        if (null != f) {
            Map<String, Object> formula = new HashMap();
            formula.put(RegisterCustomFormulaMethod.FORMULANAME.k(), f.getNumber());
            formula.put(RegisterCustomFormulaMethod.ARGSNUM.k(), f.getParam().size());
            formula.put(RegisterCustomFormulaMethod.RETURENTYPE.k(), 1);
            if (f.getMinArgs() != null) {
                formula.put("minArgs", f.getMinArgs());
            }

            Map<String, Object> description = new HashMap();
            description.put(RegisterCustomFormulaMethod.DESCRIPTION.k(), f.getName());
            description.put(RegisterCustomFormulaMethod.PARAMETERS.k(), f.getParam());
            formula.put(RegisterCustomFormulaMethod.DESCRIPTIONIFNO.k(), description);
            SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(new Map[]{formula}));
        }
    }

    /**
     * Opens the formula picker restricted to the numbers in formulaNumbers, pre-filled with the
     * given formula. The result comes back under "selectFormula".
     */
    public void showFormulaList(String formula) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_formulapicker");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.setCustomParam("filter", org.apache.poi.util.StringUtil.join(formulaNumbers, ","));
        parameter.setCustomParam("txtadvance", formula);
        CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * Binary expressions and non-function expressions go to the picker. A function whose name
     * matches a configured formula, case-insensitively in the English locale, opens that formula's
     * guide page with the formula lower-cased. For example, "NEWRPTINFO(...)" matches a configured
     * "newrptinfo".
     */
    private void openFormulaEdit(Expression e, String formula) {
        if (e instanceof BinaryOperationExpr) {
            this.showFormulaList(formula);
        } else if (e instanceof FunctionExpr) {
            String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
            boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch((f) -> {
                return selectedNodeNumber.equals(((String) f.get("number")).toLowerCase(Locale.ENGLISH));
            });
            if (exitformula) {
                FormShowParameter parameter = new FormShowParameter();
                ShowFormulaUtil.selectGuidePage(ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber), parameter, this.getModelId());
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setCustomParam("accttype", selectedNodeNumber);
                parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
                if (formula != null) {
                    parameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
                }

                CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
                parameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(parameter);
            } else {
                this.showFormulaList(formula);
            }
        } else {
            this.showFormulaList(formula);
        }

    }

    /**
     * Sets the formula on the server cell at the selector start and sends it to the client with
     * isUndo true, keeping both sides in step.
     */
    private void handleCallBackFormula(String returnData) {
        Cell cell = this.getEffectiveSheet().getCell(this.getSelectorStartRow(), this.getSelectorStartCol());
        cell.setFormula(returnData);
        Map<String, Object> formula = new HashMap();
        formula.put(SetFormulaMethod.R.k(), cell.getRow());
        formula.put(SetFormulaMethod.C.k(), cell.getCol());
        formula.put(SetFormulaMethod.F.k(), returnData);
        formula.put(SetFormulaMethod.isUndo.k(), true);
        SpreadClientInvoker.invokeSetFormulaMethod(this.getClientViewProxy(), SPREAD_KEY, Lists.newArrayList(new Map[]{formula}));
    }

    /**
     * Copies every formula found in the client's spread JSON onto the server sheet. The JSON is
     * uncompressed and walked through sheets, data, dataTable, row and cell, with row and cell
     * keys read as integer indexes. For example, {"2":{"4":{"formula":"X"}}} sets formula X on row
     * 2, column 4. Server cells with no formula in the JSON keep the formula they had.
     */
    private void syncFrontFormulasToSpreadModel(String spreadJson) {
        String frontJson = JsonSerializerUtil.uncompress(spreadJson);
        JSONObject obj = JSONObjectUtil.parseObjectOrder(frontJson);
        JSONObject sheets = (JSONObject) obj.get("sheets");

        for (Map.Entry<String, Object> entry : sheets.entrySet()) {
            Object value = entry.getValue();
            if (value != null) {
                Object data = ((JSONObject) value).get("data");
                if (data != null) {
                    Object datatable = ((JSONObject) data).get("dataTable");
                    if (datatable != null) {
                        for (Map.Entry<String, Object> row : ((JSONObject) datatable).entrySet()) {
                            if (row == null) {
                                continue;
                            }

                            for (Map.Entry<String, Object> cell : ((JSONObject) row.getValue()).entrySet()) {
                                if (cell != null && cell.getValue() instanceof JSONObject && ((JSONObject) cell.getValue()).containsKey("formula")) {
                                    Object formulaObj = ((JSONObject) cell.getValue()).get("formula");
                                    if (formulaObj != null) {
                                        // Formulas from every sheet key are written to the
                                        // effective sheet.
                                        this.getEffectiveSheet().getCell(Integer.parseInt(row.getKey()), Integer.parseInt(cell.getKey())).setFormula(formulaObj.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The spread model is re-cached so the copied formulas are part of the serialized data
        // that actionSave writes.
        this.cacheSpreadModel();
    }
}
