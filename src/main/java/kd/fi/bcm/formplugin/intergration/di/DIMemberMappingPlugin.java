/*
 * A form plugin for editing member mappings of a data-integration scheme in a spreadsheet. The
 * user picks a model and then a scheme. The plugin fills the tree of the active tab (simple, combo
 * or special) with that scheme's dimension mappings, and a node click loads the chosen mapping
 * into the spread through the sheet handler from MapViewManager. Row, column and value edits set a
 * "change" user object on sheet 0, and that flag drives the save prompts when the node, tab, model
 * or scheme changes or the page closes. Editing is guarded by a per-scheme mutex, requested only
 * with write permission. The spread model, the serialized MemAndComVO and the last tab, tree and
 * node live in the page cache so that each request can rebuild them.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.di.service.DIMemberMapExportImp;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integration.mapping.MappingContext;
import kd.fi.bcm.business.integration.mapping.MappingService;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.intergration.di.utils.DIUserSelectUtil;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapViewManager;
import kd.fi.bcm.formplugin.spread.SpreadBasePlugin;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.ISpreadModelSupplier;
import kd.fi.bcm.formplugin.util.ImportAndExportUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.model.StatusBarModel;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Hands itself to MapViewManager to get the sheet handler, and supplies its spread model through
 * the ISpreadModelSupplier overrides so that the handler and the plugin work on the same
 * SpreadManager.
 */
public class DIMemberMappingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    /**
     * Toolbar whose item clicks reach beforeItemClick and itemClick; registered in
     * registerListener.
     */
    private static final String TOOLBARAP = "toolbarap";

    /**
     * Each tab key pairs with one tree key below; getCurTree and getCurrentTree translate the
     * current tab into its tree.
     */
    private static final String TAB_SIMPLE = "simpletab";
    private static final String TAB_COMBO = "combotab";
    private static final String TAB_SPECIAL = "specialtab";

    /**
     * Three separate trees share one click handler, treeNodeClickDo, so node ids only have meaning
     * together with the tree that was current when they were cached.
     */
    private static final String TREE_SIMPLE = "simpletree";
    private static final String TREE_COMBO = "combotree";
    private static final String TREE_SPECIAL = "specialtree";

    /**
     * Field keys of the header data model; SCHEME only accepts a value once MODEL is set, as
     * enforced in beforeF7Select.
     */
    private static final String SCHEME = "scheme";
    private static final String MODEL = "model";
    private static final String VERSION = "versionnum";
    /**
     * Key of the spread control; used as the target of every client call (shortcuts, status bar,
     * fetching spread JSON).
     */
    private static final String COMMEM_SPREAD = "commemspread";

    // 公式成员判断后缀
    private static final String TAIL = "fomula";
    /**
     * CACHE_LASTTAB, CACHE_LASTTREE and CACHE_LASTNODE are written only after a node loads in
     * changeNode, and are read back to restore the user's place when a save prompt is answered Yes
     * or Cancel.
     */
    private static final String CACHE_LASTTAB = "CACHE_LASTTAB";
    private static final String CACHE_LASTTREE = "CACHE_LASTTREE";
    /**
     * Node to re-focus when initTree rebuilds a tree; cleared on tab, model and scheme change so
     * that the first child is focused instead.
     */
    private static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";
    private static final String CACHE_LASTNODE = "CACHE_LASTNODE";
    /**
     * Holds the mutex key only while this page owns the edit lock; every unsaved-change prompt
     * also requires this entry, so a page that only views never asks to save.
     */
    private static final String PAGECACHE_LOCKED = "pageCache_locked";

    /**
     * Base64-style serialized MemAndComVO of the loaded node, written by geneMemVO and read back
     * lazily by getMemAndComVO.
     */
    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";
    /**
     * CACHE_MODEL and CACHE_SCHEME hold the previous id while a model or scheme change waits on
     * its confirm dialog, so the callback can put the old value back.
     */
    private static final String CACHE_MODEL = "cache_model";
    private static final String CACHE_SCHEME = "cache_scheme";

    /**
     * Per-request copies; both are rebuilt lazily from the page cache because the plugin instance
     * does not keep state between requests.
     */
    private SpreadManager spreadManager;
    private MemAndComVO memandcomvo;

    /**
     * Runs after each model or scheme change and after a forced release. It leaves everything as
     * is when either field is empty. When the user has write permission it requests the lock and
     * enables or disables the edit buttons by the result. Without permission,
     * checkAndSetWritePermission has already disabled them and no lock is requested.
     */
    private void mutexControl() {
        DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        if (model == null || scheme == null) {
            return;
        }
        // 有写权限时才申请编辑锁
        if (checkAndSetWritePermission()) {
            // Success enables saving and editing; failure leaves the page read-only for a scheme
            // that someone else is editing.
            boolean success = requestMutex();
            getView().setEnable(success, "bar_save", "btn_import", "btn_export", "btn_refresh", "btn_resetseq");
        }
    }

    /**
     * Tries to take the edit lock for the current scheme's key. On failure it shows the holder's
     * user name for 3000 ms; on success it records the key so that releaseLock and the prompts
     * know this page holds it.
     */
    private boolean requestMutex() {
        String mutexKey = getMutexKey();
        boolean mutex = MutexServiceHelper.request(mutexKey, "di_membermapping", "edit");
        // The lock info is looked up only to name the holder; a null result means no message is
        // shown.
        if (!mutex) {
            // 获取锁信息
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "di_membermapping", "edit");
            if (lockInfo != null) {
                String tips = String.format(
                        ResManager.loadKDString("已被 %s 锁定，只能查看", "DIMemberMappingPlugin_4", "fi-bcm-formplugin", new Object[0]),
                        UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
                getView().showTipNotification(tips, 3000);
            }
        } else {
            // 记录一下加锁的方案信息
            getPageCache().put(PAGECACHE_LOCKED, mutexKey);
        }
        return mutex;
    }

    /**
     * Returns null without a scheme, which forceReleaseMutex reports as "choose a scheme first".
     */
    private String getMutexKey() {
        if (getModel().getValue(SCHEME) == null) {
            return null;
        }
        // 释放时，需要知道方案，锁才能释放成功
        long schemeId = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
        // The key is the simple class name followed by the scheme id, for example scheme 42 gives
        // "DIMemberMappingPlugin42", so every page editing the same scheme competes for one lock.
        return this.getClass().getSimpleName() + schemeId;
    }

    /**
     * Frees the lock recorded in the page cache, not the one of the current scheme field, so it
     * still frees the old scheme's lock after the field has changed.
     */
    private void releaseLock() {
        if (StringUtils.isNotEmpty(getPageCache().get(PAGECACHE_LOCKED))) {
            String lockedKey = getPageCache().get(PAGECACHE_LOCKED);
            Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(lockedKey, "di_membermapping", "edit");
            if (lockInfo != null) {
                // The lock is released only when the current user still holds it; a lock taken
                // over by another user after a forced release stays in place.
                if (lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
                    MutexServiceHelper.release(lockedKey, "di_membermapping", "edit");
                }
            }
        }
        // The cache entry is dropped in every case, so the page stops acting as lock owner and
        // stops prompting about unsaved edits.
        getPageCache().remove(PAGECACHE_LOCKED);
    }

    /**
     * 添加表索引序号
     */
    public void addTableIndex() {
        // Reached through the spread shortcut registered with key "P" in registSpreadShortcutKey;
        // the form opens modally and nothing is read back from it.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("di_tableindex");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }

    /**
     * Needs a selected scheme and the forced-unlock operation permission on di_membermapping. With
     * an existing lock it only asks for confirmation; the actual release happens in the
     * "forceReleaseMutex" branch of confirmCallBack.
     */
    public void forceReleaseMutex() {
        String mutexKey = getMutexKey();
        if (mutexKey == null) {
            getView().showTipNotification(ResManager.loadKDString("请先选择方案。", "DIMemberMappingPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Permission is checked before the lock lookup, so a user without the right never sees who
        // holds the lock through this path.
        boolean hasPerm = checkOperationPermission("di_membermapping", "3KB8R4GIHJ6B");
        if (!hasPerm) {
            getView().showTipNotification(ResManager.loadKDString("当前用户无“强制解锁”权限", "DIMemberMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Without a lock there is nothing to release and the user is told so.
        Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(mutexKey, "di_membermapping", "edit");
        if (lockInfo != null) {
            String tips = String.format(ResManager.loadKDString("已被 %s 锁定，是否强制解锁", "DIMemberMappingPlugin_7", "fi-bcm-formplugin", new Object[0]),
                    UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")));
            getView().showConfirm(tips, MessageBoxOptions.YesNo, new ConfirmCallBackListener("forceReleaseMutex", this));
        } else {
            getView().showTipNotification(ResManager.loadKDString("方案未被锁定，无需解锁", "DIMemberMappingPlugin_8", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Frees this page's lock when the page is released, so the scheme does not stay locked after
     * the page goes away.
     */
    @Override
    public void pageRelease(EventObject e) {
        releaseLock();
    }

    @Override
    public String getSpreadKey() {
        return COMMEM_SPREAD;
    }

    /**
     * Both F7 fields route to beforeF7Select, all three trees route to treeNodeClickDo, and a tab
     * switch rebuilds the tree of the newly active tab.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // MODEL and SCHEME are base data edits; the cast fails if either control is of another
        // type.
        BasedataEdit model = (BasedataEdit) this.getControl(MODEL);
        model.addBeforeF7SelectListener(this);

        BasedataEdit scheme = (BasedataEdit) this.getControl(SCHEME);
        scheme.addBeforeF7SelectListener(this);

        addItemClickListeners(TOOLBARAP);

        // tree的监听
        TreeView tree = getControl(TREE_SIMPLE);
        // Each anonymous listener only forwards to treeNodeClickDo, so every tree gets the same
        // unsaved-change handling.
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeNodeClickDo(evt);

            }

        });
        TreeView comboTree = getControl(TREE_COMBO);
        comboTree.addTreeNodeClickListener(new TreeNodeClickListener() {

            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeNodeClickDo(evt);
            }

        });
        TreeView specialTree = getControl(TREE_SPECIAL);
        specialTree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeNodeClickDo(evt);
            }
        });

        // tab选择监听
        Tab subTab = (Tab) this.getControl("tabap");
        // Captured once for use inside the tab listener lambda.
        IPageCache pageCache = this.getPageCache();

        // Switching tab without a scheme raises a business exception, shown to the user as the
        // "choose integration scheme" message.
        subTab.addTabSelectListener(tabEvent -> {
            DynamicObject schemeDyn = (DynamicObject) getModel().getValue(SCHEME);
            if (schemeDyn == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", "fi-bcm-formplugin", new Object[0]));
            }
            // 清除最后选中的节点
            pageCache.remove(CACHE_SELECTNODE);
            // Rebuilds the tree of the newly current tab, which also focuses and loads its first
            // node.
            initTree(schemeDyn);

        });

        initSpreadListener();

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        BasedataEdit bs = (BasedataEdit) event.getSource();
        String key = bs.getKey();
        if (SCHEME.equals(key)) {
            if (getModel().getValue(MODEL) == null) {
                throw new KDBizException(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
            // Filters are ANDed, so a scheme must meet all three conditions to be listed.
            QFilter qFilter = new QFilter("model", "=", getModelId());
            qFilter.and("issrc.number", "like", "DI%");
            // The ids come from DIIntegrationUtil for the current model; "not in" drops those
            // schemes.
            qFilter.and("id", "not in", DIIntegrationUtil.getCurrentUserNoPermDIScheme(getModelId()));
            final ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
            final ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
            // 将 Qfilter 作为过滤条件，加入进去
            listFilterParameter.setFilter(qFilter);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (VERSION.equals(key)) {
            return;
        }
    }

    /**
     * A model or scheme change is applied at once when sheet 0 has no "change" flag. Otherwise the
     * old id is stashed and a Yes/No confirm decides in confirmCallBack whether to save first.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (MODEL.equals(key)) {
            // Model handling runs between beginInit and endInit, so that the scheme reset inside
            // modelChanged is applied in init mode rather than as a user edit.
            this.getModel().beginInit();
            // The first change-set entry is taken as the change of this field; its old value may
            // be null when the model was empty before.
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            Object firstCellChange = this.getSpreadManager().getBook().getSheet(0).getUserObject("change");
            // The "change" flag is set by the spread listeners in initSpreadListener on row or
            // column edits; a null flag means nothing unsaved.
            if (firstCellChange != null) {
                if (oldValue != null) {
                    // Stores the old model id for the confirm callback, which writes it back on
                    // Yes or Cancel.
                    getPageCache().put(CACHE_MODEL, oldValue.getString("id"));
                } else {
                    getPageCache().remove(CACHE_MODEL);
                }
                this.getView().showConfirm(
                        ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("modelchange", this));

            } else {
                modelChanged();
            }
            // endInit runs whether the change was applied directly or deferred to the confirm
            // dialog.
            this.getModel().endInit();
        } else if (SCHEME.equals(key)) {
            // New and old scheme both come from the first change-set entry; newValue is null when
            // the field was cleared.
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            Object firstCellChange = this.getSpreadManager().getBook().getSheet(0).getUserObject("change");
            // Same rule as for the model: with unsaved edits the new scheme is held back until the
            // user answers.
            if (firstCellChange != null) {
                if (oldValue != null) {
                    getPageCache().put(CACHE_SCHEME, oldValue.getString("id"));
                } else {
                    getPageCache().remove(CACHE_SCHEME);
                }
                this.getView().showConfirm(
                        ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("schemechange", this));
            } else {
                schemeChanged(newValue);
            }
        }
    }

    /**
     * Applies the default model selection through DIUserSelectUtil. When a scheme is already
     * filled in, it runs schemeChanged to set up tabs, tree and lock. It then hides the version
     * field and registers the spread shortcuts.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 判断过滤条件
        DIUserSelectUtil.useSelectAfterCreateNewData(getView(), Collections.singletonList(MODEL));

        // The scheme can be non-null here only if it was filled in before this point, for example
        // by the selection util above.
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);

        if (scheme != null) {
            schemeChanged(scheme);
        }
        // The version field stays hidden on this page.
        getView().setVisible(false, VERSION);

        registSpreadShortcutKey();
    }

    /**
     * 注册spread快捷键：强制解锁、添加表索引、查看参数值
     */
    protected void registSpreadShortcutKey() {
        // Each call binds a key ("M", "P", "V") to a public method of this plugin by name, so
        // renaming forceReleaseMutex, addTableIndex or checkParamValue breaks the matching
        // shortcut.
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "forceReleaseMutex", "M", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "addTableIndex", "P", true, true, true);
        SpreadClientInvoker.invokeRegistShortcutKey(this.getClientViewProxy(), getSpreadKey(), "checkParamValue", "V", true, true, true);
    }

    /**
     * Debug helper for the "V" shortcut. It reads the first selected cell of sheet 0, parses it as
     * parts separated by ";", looks up a config parameter and shows "cellText:result". A null cell
     * or fewer than two parts does nothing.
     */
    public void checkParamValue() {
        int startCol = getSpreadSelector().getStartCol();
        int startRow = getSpreadSelector().getStartRow();
        Object value = getSpreadModel().getBook().getSheet(0).getCell(startRow, startCol).getValue();
        if (value == null) {
            return;
        }
        // Part 0 selects the lookup kind and part 1 names the parameter; kinds "3" and "4" also
        // need part 2 as a model id.
        String[] split = value.toString().split(";");
        if (split.length < 2) {
            return;
        }
        // An unknown kind keeps the empty string, so the notice shows the cell text followed by
        // ":" and nothing else.
        Object res = "";
        // Kind 1 is a string parameter without model, kind 2 a global boolean, kind 3 a boolean
        // for a model and kind 4 a string for a model; for example "3;someKey;100" calls
        // getBoolParam(100, "someKey").
        if ("1".equals(split[0])) {
            res = ConfigServiceHelper.getStringParamNoModel(split[1]);
        } else if ("2".equals(split[0])) {
            res = ConfigServiceHelper.getGlobalBoolParam(split[1]);
        } else if ("3".equals(split[0])) {
            // Long.parseLong throws NumberFormatException when part 2 is not a number.
            res = ConfigServiceHelper.getBoolParam(Long.parseLong(split[2]), split[1]);
        } else if ("4".equals(split[0])) {
            res = ConfigServiceHelper.getStringParam(Long.parseLong(split[2]), split[1]);
        }

        getView().showSuccessNotification(value.toString() + ":" + res);

    }

    /**
     * Closing is stopped only when sheet 0 has unsaved edits and this page holds the lock; a
     * read-only page closes without asking. Yes, No and Cancel are handled in the "close" branch
     * of confirmCallBack.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        String mutexKey = getPageCache().get(PAGECACHE_LOCKED);

        // Both conditions are needed: edits made while another user holds the lock cannot be saved
        // anyway.
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null && StringUtils.isNotEmpty(mutexKey)) {
            // 取消关闭
            e.setCancel(true);
            // 提示一下
            this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));

        }

    }

    /**
     * Dispatches every confirm dialog of this page by its callback id. Several branches refocus
     * the last loaded node before saving, because the save sends the spread to the handler for
     * whatever node is focused.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            // Yes re-focuses the last node and starts a save, which leaves the page open; No drops
            // the edits and closes.
            case "close": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 保存相关
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    // 触发保存
                    doSave();

                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {

                    // The flag must go first, otherwise close would re-enter beforeClosed and ask
                    // again.
                    getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
                    this.getView().close();

                }
                break;
            }

            //tab或树节点改变时的回调
            case "change": {
                // Yes puts the tab and tree focus back on the node whose edits are unsaved before
                // saving them. No loads the node the user clicked, which treeNodeClickDo stored
                // under "nodeId". Cancel only restores the focus.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 还一下
                    Tab subTab = (Tab) this.getControl("tabap");
                    subTab.activeTab(getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    // 触发保存
                    doSave();

                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {

                    // changeNode rebuilds the spread, so the unsaved edits of the previous node
                    // are discarded on this path.
                    changeNode(getPageCache().get("nodeId"));

                } else {

                    // 还一下
                    Tab subTab = (Tab) this.getControl("tabap");
                    subTab.activeTab(getPageCache().get(CACHE_LASTTAB));

                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));

                }

                break;
            }
            // After the release this page immediately tries to take the lock itself through
            // mutexControl.
            case "forceReleaseMutex": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    String mutexKey = getMutexKey();
                    MutexServiceHelper.release(mutexKey, "di_membermapping", "edit");
                    // mutexControl also updates the edit buttons, so they reflect the new lock
                    // state.
                    mutexControl();
                }
                break;
            }
            // Comes from resetSeq when there are unsaved edits: only saves, and the user has to
            // start the reset again.
            case "save": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 保存相关
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    // 触发保存
                    doSave();

                }
                break;
            }
            // Resets the order in the handler and reloads the node cached under "nodeid" by
            // beforeItemClick.
            case "resetSeq": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // Per the reset prompt, this clears the custom order of the current mapping.
                    getHandel().resetSeq();
                    String nodeid = getPageCache().get("nodeid");
                    changeNode(nodeid);
                }
                break;
            }
            // Comes from checkChange; reloading through changeNode throws away the unsaved edits.
            case "refreshSpreadData": {
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    String nodeid = getPageCache().get("nodeid");
                    changeNode(nodeid);
                }
                break;
            }
            // Yes saves and then writes the cached old model back under init mode, so the form
            // keeps showing the model the saved data belongs to. No applies the new model. Cancel
            // restores focus and the old model.
            case "modelchange": {
                //模型改变
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 还一下
                    Tab subTab = (Tab) this.getControl("tabap");
                    subTab.activeTab(getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));

                    // 触发保存
                    doSave();
                    // setValue runs in init mode so that writing the old model back does not start
                    // another change cycle.
                    this.getModel().beginInit();
                    this.getModel().setValue(MODEL, getPageCache().get(CACHE_MODEL));
                    this.getModel().endInit();
                    this.getView().updateView();
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // modelChanged clears the scheme, tree and spread and swaps the lock for the
                    // new model.
                    this.getModel().beginInit();
                    modelChanged();
                    this.getModel().endInit();
                } else {
                    // 还一下
                    Tab subTab = (Tab) this.getControl("tabap");
                    subTab.activeTab(getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    // 还原模型选项
                    this.getModel().beginInit();
                    this.getModel().setValue(MODEL, getPageCache().get(CACHE_MODEL));
                    this.getModel().endInit();
                    this.getView().updateView();
                }
                break;
            }
            // Same pattern as modelchange, except that Yes checks the enable flag of the previous
            // scheme, loaded by its cached id, before saving.
            case "schemechange": {
                //方案改变回调
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    // 还一下
                    Tab subTab = (Tab) this.getControl("tabap");
                    subTab.activeTab(getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));

                    // 保存修改数据
                    doSave(getPageCache().get(CACHE_SCHEME));
                    // 更新方案数据
                    this.getModel().beginInit();
                    // Puts the previous scheme back, so the page stays on the scheme whose data
                    // was just saved.
                    this.getModel().setValue(SCHEME, getPageCache().get(CACHE_SCHEME));
                    this.getModel().endInit();
                    this.getView().updateView();

                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) {
                    // Reads the new scheme back from the model, since the field already holds it
                    // at this point.
                    this.getModel().beginInit();
                    schemeChanged((DynamicObject) getModel().getValue(SCHEME));
                    this.getModel().endInit();
                } else {
                    // 还一下
                    Tab subTab = (Tab) this.getControl("tabap");
                    subTab.activeTab(getPageCache().get(CACHE_LASTTAB));
                    TreeView tree = getControl(getPageCache().get(CACHE_LASTTREE));
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    // 还原方案选项
                    this.getModel().beginInit();
                    this.getModel().setValue(SCHEME, getPageCache().get(CACHE_SCHEME));
                    this.getModel().endInit();
                    this.getView().updateView();
                }
                break;
            }
            default:
        }
    }

    /**
     * Every item except "close" needs a model and a scheme. It then re-checks the focused mapping
     * against the database through checkDimMapping, which throws when the mapping was renamed or
     * deleted meanwhile. Import is cancelled for a scheme whose status is not "0".
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

        String itemKey = evt.getItemKey();
        // Cancelling the event stops itemClick from running for this item.
        if (!"close".equals(itemKey)) {
            if (getModel().getValue(MODEL) == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_5", "fi-bcm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            if (getModel().getValue(SCHEME) == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择集成方案。", "IsRpaSchemePlugin_10", "fi-bcm-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            // With no focused node, for example an empty tree, the check is skipped.
            TreeView tree = getCurrentTree();
            String selectedNodeId = tree.getTreeState().getFocusNodeId();
            if (StringUtils.isNotEmpty(selectedNodeId)) {
                checkDimMapping(Long.parseLong(selectedNodeId));
            }

        }

        // This switch also runs for "close"; for reset and refresh it records the node that the
        // later confirm callback will reload.
        switch (itemKey) {
            case "btn_resetseq":
            case "btn_refresh": {
                String treeKey = getCurTree();
                TreeView tree = getControl(treeKey);
                // Expects at least one selected node; get(0) throws on an empty selection.
                List<String> selectedNodeId = tree.getTreeState().getSelectedNodeId();
                getPageCache().put("nodeid", selectedNodeId.get(0));
                break;
            }
            case "btn_import": {
                DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
                String status = scheme.getString("status");
                // Only status "0" allows import, so importing into a scheme with another status is
                // refused here before itemClick runs.
                if (!"0".equals(status)) {
                    getView().showTipNotification(
                            ResManager.loadKDString("方案状态为启用，不允许导入。", "ISDimMemberAndComSettingPlugin_8", "fi-bcm-formplugin", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            }
            default:
        }

    }

    /**
     * Falls back to the simple tree for any tab other than combo and special; unlike
     * getCurrentTree it never throws.
     */
    private String getCurTree() {

        String currentTab = getCurrentTab();
        if (TAB_COMBO.equals(currentTab)) {
            return TREE_COMBO;
        } else if (TAB_SPECIAL.equals(currentTab)) {
            return TREE_SPECIAL;
        } else {
            return TREE_SIMPLE;
        }
    }

    /**
     * Handles save, refresh, export, reset order and import. Export and import only open dialogs;
     * their results arrive in closedCallBack.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {

            case "bar_save":
                doSave();
                break;

            case "btn_refresh": {
                checkChange();
                break;
            }
            // Opens a modal multi-select list of dimension mappings; the scheme id passed as
            // custom parameter is what limits the list to this scheme.
            case "btn_export": {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("di_dimmappingf7");
                showParameter.setMultiSelect(true);
                showParameter.setFormId("bos_listf7");
                showParameter.setLookUp(true);
                showParameter.setShowFilter(false);
                showParameter.setShowQuickFilter(false);

                Long schemeId = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
                // 通过自定义参数 schemeId 实现了过滤
                showParameter.setCustomParam("schemeId", schemeId);

                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                StyleCss css = new StyleCss();
                css.setWidth("960");
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setShowTitle(false);
                // The chosen rows come back under "dimMapCallBack" and are exported by
                // exportDimMembers.
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
                getView().showForm(showParameter);
                break;
            }
            case "btn_resetseq": {
                resetSeq();
                break;
            }
            case "btn_import": {
                // Import refuses to start over unsaved edits, because the import closes by
                // rebuilding the spread.
                if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                    getView().showTipNotification(
                            ResManager.loadKDString("当前设置未保存。", "ISDimMemberAndComSettingPlugin_27", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                importDimMembers();
                break;
            }
            default:
        }
    }

    /**
     * Refresh asks before discarding edits only when the page holds the lock and sheet 0 is
     * flagged; otherwise it reloads the node cached by beforeItemClick at once.
     */
    private void checkChange() {
        String mutexKey = getPageCache().get(PAGECACHE_LOCKED);
        if (this.getSpreadManager().getBook().getSheet(0).getUserObject("change") != null && StringUtils.isNotEmpty(mutexKey)) {
            this.getView().showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
        } else {
            String nodeId = getPageCache().get("nodeid");
            changeNode(nodeId);
        }
    }

    /**
     * Reset order is refused on the special tab. Without the lock it does nothing and shows no
     * message. With unsaved edits it asks to save first instead of resetting.
     */
    private void resetSeq() {
        String currentTab = getCurrentTab();
        if (TAB_SPECIAL.equals(currentTab)) {
            getView().showTipNotification(ResManager.loadKDString("特殊映射不支持重置排序。", "ISDimMappingPlugin_19", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        String mutexKey = getPageCache().get(PAGECACHE_LOCKED);
        if (StringUtils.isNotEmpty(mutexKey)) {
            // Only one of the two dialogs is shown; the reset itself runs in the "resetSeq" branch
            // of confirmCallBack.
            if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                // 提示一下
                getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("save", this));
            } else {
                getView().showConfirm(ResManager.loadKDString("重置顺序会清除自定义排序，是否执行？", "ISDimMappingPlugin_18", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("resetSeq", this));
            }
        }
    }

    /**
     * Registers the spread events. A cell selection shows the cell value in the status bar. Adding
     * or removing rows and columns updates the model through updateRowAndCol and sets the "change"
     * flag. Value edits are passed to the handler.
     */
    private void initSpreadListener() {
        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            Cell cell = getSpreadManager().getBook().getSheet(0).getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());
            StatusBarModel statusBarModel = new StatusBarModel();
            // An empty cell shows an empty string rather than "null".
            if (cell.getValue() != null) {
                statusBarModel.setCellNameStr(cell.getValue() + "");
            } else {
                statusBarModel.setCellNameStr("");
            }
            SpreadClientInvoker.invokeSetDisplayContent(getClientViewProxy(), getSpreadKey(), statusBarModel);
        });
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            // This flag is what every unsaved-change prompt in this plugin tests.
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        registerAfterEvent(EventConstant.ActionName.ADD_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });
        registerAfterEvent(EventConstant.ActionName.REMOVE_ROW, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            // 对行列删除的控制
            if (checkIsPreInsert(excuteinfo)) {
                return;
            }

            // A removal that touches a preset row or column returns earlier, so the sheet is
            // neither updated nor flagged.
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        // Multi-value updates go to the handler before they apply; single-value updates go to it
        // after they apply.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> getHandel().beforeUpdateMulValue(e));
        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> getHandel().afterUpdataValue(e));

    }

    /**
     * Treats indexes 0 and 1 as preset rows and columns. A removal whose operation data holds
     * either index is refused as a whole, for example removing [1, 5] removes nothing.
     */
    private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
        Integer[] preRow = new Integer[]{0, 1};
        // An Integer array is used so that contains checks against boxed indexes.
        if (excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])) {
            this.getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。", "ISDimMemberAndComSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * 获取模型编号
     *
     * @return
     */
    @Override
    public String getModelNumber() {
        // Resolves the number from the model id on the page; import, export and checkDimMapping
        // use it.
        return MemberReader.findModelNumberById(getModelId());
    }

    /**
     * Clears the scheme, the current tree, the spread and the node caches, and replaces the cached
     * spread model with an empty one. Because the scheme is null afterwards, mutexControl returns
     * without requesting a lock; releaseLock still frees the old lock from its cached key.
     */
    private void modelChanged() {

        // 同步一下最新模型数据给下拉框对象
        DIUserSelectUtil.propertyChangedModelUse(getView(), Collections.emptyList());

        // 清空方案
        this.getModel().setValue(SCHEME, null);
        // 删除树节点
        TreeView tree = getCurrentTree();
        // Only the tree of the current tab is emptied; the other trees are rebuilt when their tab
        // is selected with a scheme.
        tree.deleteAllNodes();
        // 清空spread
        if (this.getMemAndComVO() != null) {
            // The handler is called only when a loaded node's VO exists in the field or the page
            // cache.
            getHandel().clearSpread();
        }
        // 缓存一下
        SpreadManager sm = new SpreadManager(
                ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]), null);
        // A fresh SpreadManager has no "change" flag, so the next node load does not prompt.
        this.cacheSpreadModel(sm);

        this.getPageCache().remove(CACHE_SELECTNODE);
        this.getPageCache().remove(CACHE_LASTNODE);
        this.getView().updateView();

        //模型变了，释放旧锁
        releaseLock();
        // Must follow releaseLock, so that the lock of the old selection is gone before a new one
        // is requested.
        mutexControl();
    }

    /**
     * Resets the spread and node caches, then rebuilds the tabs and the tree for the new scheme,
     * then swaps the lock. The tree rebuild loads the first node while the fresh spread has no
     * "change" flag, so no save prompt appears.
     */
    private void schemeChanged(DynamicObject scheme) {
        // 回填方案字段
        DIUserSelectUtil.propertyChangedUse(getView(), SCHEME, scheme, false, false);

        // 清空spread
        if (this.getMemAndComVO() != null) {
            // As in modelChanged, clearing needs a loaded VO to act on.
            getHandel().clearSpread();
        }
        // 缓存一下
        SpreadManager sm = new SpreadManager(
                ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]), null);
        this.cacheSpreadModel(sm);

        this.getPageCache().remove(CACHE_SELECTNODE);
        this.getPageCache().remove(CACHE_LASTNODE);

        // Without a scheme only the simple tab stays visible and its tree is emptied.
        if (scheme == null) {
            TreeView tree = getCurrentTree();
            tree.deleteAllNodes();
            getView().setVisible(false, TAB_COMBO, TAB_SPECIAL);
        } else {
            // 方案不为空，根据方案设置tab的可见性，并加载树
            setTabVisible(scheme);
            initTree(scheme);
        }

        // The lock of the previous scheme is released before the new scheme's lock is requested.
        releaseLock();
        mutexControl();

    }

    /**
     * Shows the special tab when DIIntegrationUtil reports special mapping for the scheme, and the
     * combo tab when any bcm_isdimmap row of the scheme has the combo mapped type. The simple tab
     * is left visible.
     */
    private void setTabVisible(DynamicObject scheme) {
        // 设置特殊映射的可见性
        boolean hasSpecial = DIIntegrationUtil.getSpecialMappingStatus(scheme.getLong("id"));
        getView().setVisible(hasSpecial, TAB_SPECIAL);

        // 设置组合映射的可见性
        QFilter filters = new QFilter("scheme", "=", scheme.getLong("id"));
        // The query only tests existence, so one combo mapping is enough to show the tab.
        filters.and("mappedtype", "=", DimMappTypeEnum.COMBO.getCode());
        boolean existCombo = QueryServiceHelper.exists("bcm_isdimmap", filters.toArray());
        getView().setVisible(existCombo, TAB_COMBO);
    }

    /**
     * Builds a tree with a hidden root "0" and one child per mapping returned by getMappings for
     * the current tab, replaces the tree's nodes, then focuses the cached node or the first child
     * and runs the click handler as if the user had clicked it.
     */
    private void initTree(DynamicObject scheme) {

        // 树结构重新构建
        TreeNode root = new TreeNode();
        // Root id "0" parses to 0 in changeNode, which skips loading for it, so an empty tree
        // leaves the spread blank.
        root.setId("0");
        root.setText(ResManager.loadKDString("维度映射", "ISDimMemberAndComSettingPlugin_5", "fi-bcm-formplugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);

        List<TreeNode> children = root.getChildren();
        // A new TreeNode may have no child list yet.
        if (children == null) {
            children = new ArrayList<>(10);
            root.setChildren(children);
        }

        // 获取当前方案下的维度映射
        MappingContext context = new MappingContext(scheme);
        MappingService service = new MappingService(context);
        // Loads the scheme's dimension mappings once; getMappings then filters them by the current
        // tab.
        DynamicObject[] dimMappings = service.querySimpleDimmapping();
        // 根据当前tab过滤当前方案下的维度映射，并按照目标维度进行分类
        List<DynamicObject> mappings = getMappings(dimMappings);

        // Mapping ids become node ids, which changeNode parses back to longs.
        for (DynamicObject mapping : mappings) {
            TreeNode temp = new TreeNode();
            temp.setId(mapping.getString("id"));

            // A mapping without a name stops the whole tree build with a message to maintain the
            // mapping.
            if (StringUtils.isEmpty(mapping.getString("name"))) {
                throw new KDBizException(ResManager.loadKDString("请维护维度映射。", "DIMemberMappingPlugin_3", "fi-bcm-formplugin", new Object[0]));
            }
            // 美化一下树节点名称
            String text = service.getDimMappingName(mapping.getString("number"));
            temp.setText(text);
            temp.setParentid(root.getId());
            children.add(temp);
        }

        // The tree is cleared right before the new root is added, so repeated calls do not
        // duplicate nodes.
        TreeView tree = getCurrentTree();
        tree.deleteAllNodes();
        tree.addNode(root);
        // Hiding the root shows the mappings as top-level nodes.
        tree.setRootVisible(false);

        // 选中之前一样的节点,或者选中默认的节点
        TreeNode focusNode = children.size() > 0 ? children.get(0) : root;
        // The cached id is only used to build a node for focusing; if the id is not in the new
        // tree, focusing it has nothing to match.
        if (getPageCache().get(CACHE_SELECTNODE) != null) {
            focusNode = new TreeNode(root.getId(), getPageCache().get(CACHE_SELECTNODE), "");
        }

        // Focus is set before the simulated click, since checkDimMapping compares against the
        // focused node's text.
        tree.focusNode(focusNode);
        //触发节点点击
        this.treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
    }

    private String getTreeNodeName(String number) {
        return "";

    }

    /**
     * Ignores a click on the node that is already loaded (CACHE_LASTNODE). With unsaved edits
     * while holding the lock it asks Yes/No/Cancel and parks the target under "nodeId" for the
     * "change" callback; otherwise it loads the node.
     */
    public void treeNodeClickDo(TreeNodeEvent evt) {
        String lastNode = getPageCache().get(CACHE_LASTNODE);
        String nodeId = (String) evt.getNodeId();

        String mutexKey = getPageCache().get(PAGECACHE_LOCKED);

        // The first load on a page finds no last node, so any node id counts as a change.
        if (!nodeId.equals(lastNode)) {

            if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null && StringUtils.isNotEmpty(mutexKey)) {
                this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
                // The key differs in case from "nodeid" used by refresh and reset; the "change"
                // callback reads this one.
                getPageCache().put("nodeId", nodeId);
            } else {
                changeNode(nodeId);
            }
        }
    }

    /**
     * Filters the mappings by the current tab's mapped type and groups them by a key in first-seen
     * order, using a LinkedHashMap, so that mappings with the same key sit next to each other in
     * the tree. An unknown tab gives an empty list.
     */
    private List<DynamicObject> getMappings(DynamicObject[] dimMappings) {

        String tab = getCurrentTab();
        // Insertion order of the keys decides the tree order; the initial capacity 16 only sizes
        // the map.
        Map<String, List<DynamicObject>> map = new LinkedHashMap<>(16);
        if (TAB_SIMPLE.equals(tab)) {
            for (DynamicObject mapping : dimMappings) {
                // 只取简单映射
                String dimType = mapping.getString("mappedtype");

                // Simple mappings without target or source entries count as not yet maintained and
                // get no tree node.
                if (DimMappTypeEnum.SIMPLE.getCode().equals(dimType)) {
                    int targetSize = mapping.getDynamicObjectCollection("isdimmaptargentry").size();
                    int srcSize = mapping.getDynamicObjectCollection("isdimmapsrcentry").size();
                    // 目标维度为空的话 或者源头成员项为空的话，说明还没有维护
                    if (targetSize == 0 || srcSize == 0) {
                        continue;
                    }
                    // 取目标维度
                    String targetDim = mapping.getString("number").split("-")[0];
                    // computeIfAbsent creates the group list for a new key; the next line then
                    // adds the mapping to it.
                    map.computeIfAbsent(targetDim, l -> new ArrayList<>());
                    List<DynamicObject> mappings = map.get(targetDim);
                    mappings.add(mapping);
                }
            }
        } else if (TAB_COMBO.equals(tab)) {
            for (DynamicObject mapping : dimMappings) {
                // 只取组合映射
                String dimType = mapping.getString("mappedtype");
                if (DimMappTypeEnum.COMBO.getCode().equals(dimType)) {
                    // 取目标维度
                    String targetDim = mapping.getString("number");
                    map.computeIfAbsent(targetDim, l -> new ArrayList<>());
                    List<DynamicObject> mappings = map.get(targetDim);
                    mappings.add(mapping);
                }

            }
        } else if (TAB_SPECIAL.equals(tab)) {
            for (DynamicObject mapping : dimMappings) {
                // 只取特殊映射
                String dimType = mapping.getString("mappedtype");
                if (DimMappTypeEnum.SPECIAL.getCode().equals(dimType)) {
                    // 取目标维度
                    String targetDim = mapping.getString("number");
                    map.computeIfAbsent(targetDim, l -> new ArrayList<>());
                    List<DynamicObject> mappings = map.get(targetDim);
                    mappings.add(mapping);
                }

            }
        }
        // Flattens the groups in key order into one list; mappings within a group keep their query
        // order.
        List<DynamicObject> result = new ArrayList<>(10);
        // The lambda appends each group in turn to the one result list.
        map.forEach((k, v) -> result.addAll(v));
        return result;

    }

    /**
     * Builds a workbook for the scheme, model number and chosen mapping ids, writes it to a file
     * named after the scheme and triggers the download.
     */
    private void exportDimMembers(List<Long> dimMapIds) {
        Long schemeid = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
        String schemeName = ((DynamicObject) getModel().getValue(SCHEME)).getString("name");
        DIMemberMapExportImp exportService = new DIMemberMapExportImp();
        // The export service collects problems instead of failing; they are shown after the
        // download.
        XSSFWorkbook workbook = exportService.exportData(schemeid, getModelNumber(), dimMapIds);
        try {
            // The file name is the localized pattern with the scheme name filled in for %1$s.
            String url = ImportAndExportUtil
                    .writeFile(workbook, String.format(ResManager.loadKDString("%1$s_成员映射导出", "DIMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]), schemeName));
            // The download is checked against a permission item of di_membermapping.
            downloadFile(url, "di_membermapping", "1G2FW/G3YIL8");
            // Messages are joined with ";" into one tip notification.
            if (exportService.getErrors().size() > 0) {
                String errors = String.join(";", exportService.getErrors());
                getView().showTipNotification(errors);
            }

        } catch (IOException e) {
            // An IOException from writing the file is logged and replaced by a localized "export
            // failed" business exception.
            log.error(e.getMessage());
            throw new KDBizException(ResManager.loadKDString("导出失败", "DIMemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Opens the modal import start form with the scheme id and name and the model number. On
     * close, closedCallBack rebuilds the spread whatever the import did.
     */
    private void importDimMembers() {
        Long schemeId = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
        String schemeName = ((DynamicObject) getModel().getValue(SCHEME)).getString("name");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("di_memberimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", ResManager.loadKDString("成员映射", "DIMemberMappingPlugin_12", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("schemeName", schemeName);
        showParameter.setCustomParam("modelNumber", getModelNumber());
        // The callback id ties the close event to the "importCloseCallBack" branch of
        // closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        getView().showForm(showParameter);

    }

    /**
     * Import closing always rebuilds the spread through the handler. The export picker returns
     * selected rows; a null result, as after cancelling, or an empty selection does nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // actionId is assumed non-null here; equals is called on it directly.
        if (actionId.equals("importCloseCallBack")) {
            this.getHandel().buildSpread();
        } else if (actionId.equals("dimMapCallBack")) {
            ListSelectedRowCollection dimMaps = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (null == dimMaps) {
                return;
            }
            // Primary keys are converted with LongUtil so that ids of any numeric type reach the
            // export as Long.
            List<Long> dimMapIds = Arrays.stream(dimMaps.getPrimaryKeyValues()).map(x -> LongUtil.toLong(x)).collect(Collectors.toList());
            if (dimMapIds.size() == 0) {
                return;
            }
            exportDimMembers(dimMapIds);
        }

    }

    /**
     * Loads a node into the spread behind a loading indicator that the finally block always hides.
     * A node id ending in the formula suffix is parsed without it, for example "57fomula" gives
     * mapping 57 with the formula flag set. The root id "0" loads nothing but is still cached.
     */
    private void changeNode(String nodeId) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("请等待", "ISDimMemberAndComSettingPlugin_2", "fi-bcm-formplugin", new Object[0])));
        try {
            // The suffix is tested with contains but cut off from the end, so it is expected only
            // as a trailing suffix.
            boolean isFomula = nodeId.contains(TAIL);
            long selectId;

            // A node id that is not a number after stripping makes parseLong throw, and nothing is
            // cached.
            if (isFomula) {
                selectId = Long.parseLong(nodeId.substring(0, nodeId.length() - TAIL.length()));
            } else {
                selectId = Long.parseLong(nodeId);
            }

            // 根节点跳过
            if (selectId != 0) {
                // Re-checks the mapping before loading, so a renamed or deleted mapping stops the
                // load with a request to reopen the page.
                checkDimMapping(selectId);
                log.startWatch();

                // The VO is kept in the field for this request and serialized to the page cache by
                // geneMemVO for later requests.
                memandcomvo = geneMemVO(selectId, isFomula);

                log.warn("dimMemberAndCom: create memandcomvo");
                // buildSpread reads the VO set on the line above, so the order of these two steps
                // matters.
                getHandel().buildSpread();
                log.warn("dimMemberAndCom: buildSpread");
            }
            // 缓存相关数据
            this.getPageCache().put(CACHE_SELECTNODE, nodeId);
            // These cache writes happen only after a successful load, so a failed load leaves the
            // previous last node in place.
            this.getPageCache().put(CACHE_LASTTAB, getCurrentTab());
            this.getPageCache().put(CACHE_LASTTREE, getCurrentTree().getKey());
            this.getPageCache().put(CACHE_LASTNODE, nodeId);
        } finally {
            // Runs on exceptions too, so a failed check or build never leaves the indicator on
            // screen.
            this.getView().hideLoading();
        }

    }

    /**
     * Loads the mapping by id and compares its display name from MappingService with the text of
     * the focused node in the current tree. A missing row or a different name throws, asking the
     * user to reopen the page.
     */
    private void checkDimMapping(long selectId) {

        // 单元测试体系跳过校验
        if (getModelNumber().contains("930UnitTest12")) {
            return;
        }

        // The comparison uses the focused node, not the node for selectId; callers focus the node
        // before calling this.
        TreeView treeView = getCurrentTree();
        Map<String, Object> node = treeView.getTreeState().getFocusNode();

        QFilter filters = new QFilter("id", "=", selectId);
        // 校验一下
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle("bcm_isdimmap", "id, name, number", filters.toArray());
        // A mapping deleted since the tree was built yields null and is reported the same way as a
        // rename.
        if (dyn != null) {
            MappingContext context = new MappingContext((DynamicObject) getModel().getValue(SCHEME));
            MappingService service = new MappingService(context);
            String name = service.getDimMappingName(dyn.getString("number"));
            // The name goes through getDimMappingName exactly as in initTree, so an unchanged
            // mapping gives the same text.
            if (!name.equals(node.get("text"))) {
                throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。", "DIMemberMappingPlugin_13", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。", "DIMemberMappingPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }
    }


    /**
     * Checks the scheme's enable flag and then asks the client for the spread JSON. The params
     * name invokeAction and actionSave as the callback, so the data is written later, when the
     * client calls actionSave.
     */
    private void doSave() {
        // Assumes a scheme is set; every caller runs after the scheme checks.
        boolean enable = ((DynamicObject) getModel().getValue(SCHEME)).getBoolean("enable");
        if (!enable) {
            getView().showTipNotification(ResManager.loadKDString("请先配置维度映射。", "DIMemberMappingPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        // Only the callback route is passed; the spread data itself comes back from the client.
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        // 调用前端的保存方法
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), COMMEM_SPREAD, params);

    }

    /**
     * 代码保存，参数为方案ID
     *
     * @param schemeId 方案ID
     */
    private void doSave(String schemeId) {
        // Variant used by the schemechange callback: the enable check uses the previous scheme
        // loaded from cache by id, because the scheme field already shows the new one. The client
        // round trip is the same as in doSave.
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "bcm_isscheme");
        boolean enable = scheme.getBoolean("enable");
        if (!enable) {
            getView().showTipNotification(ResManager.loadKDString("请先配置维度映射。", "DIMemberMappingPlugin_14", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        // 调用前端的保存方法
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), COMMEM_SPREAD, params);
    }

    /**
     * Entry point named in the doSave callback parameters. The handler saves the sheet data, then
     * the scheme row is stamped with the current user and time as modifier and modify time.
     */
    public void actionSave(String spreadJson) {
        getHandel().actionSave();

        // getDataEntity(true) fetches the full data entity so the scheme reference can be read
        // from it.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject scheme = dataEntity.getDynamicObject(SCHEME);

        // Reloads only id, modifier and modifytime, so the save writes just these fields of the
        // scheme.
        scheme = BusinessDataServiceHelper.loadSingle("bcm_isscheme", "id, modifier, modifytime",
                QFilter.of("id = ?", scheme.getLong("id")).toArray());
        scheme.set("modifier", RequestContext.get().getUserId());
        scheme.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{scheme});
    }

    /**
     * Returns null when no scheme is set; geneMemVO checks for that before using the context.
     */
    private MappingContext getMappingContext() {
        DynamicObject scheme = (DynamicObject) getModel().getValue(SCHEME);
        MappingContext context = null;
        if (scheme != null) {
            context = new MappingContext(scheme);
        }
        return context;
    }

    /**
     * Builds the VO for a mapping id and adjusts its type: for any type other than M, a formula
     * node becomes C3, and otherwise C2 when the context reports isSrcNg. Type M is never changed.
     */
    private MemAndComVO geneMemVO(Long selectId, boolean isFomula) {

        // IllegalAccessError表示此时有其他人改过这个方案的维度映射，原有的序号对不上了，此时需要清空原有数据重来
        MemAndComVO generateMemAndComVO;
        // IllegalAccessError is turned into the same "mapping changed, reopen the page" message as
        // in checkDimMapping.
        try {
            generateMemAndComVO = MappingService.generateMemAndComVO(selectId);
        } catch (IllegalAccessError e) {
            throw new KDBizException(ResManager.loadKDString("维度映射发生变化，请重新打开成员映射页面。", "DIMemberMappingPlugin_13", "fi-bcm-formplugin", new Object[0]));
        }

        // A null VO skips the type change but is still serialized below.
        if (generateMemAndComVO != null && generateMemAndComVO.getType() != MemAndComVO.VOEnum.M) {
            if (isFomula) {
                generateMemAndComVO.setType(MemAndComVO.VOEnum.C3);
            } else {
                MappingContext context = getMappingContext();
                // The context is null without a scheme, in which case the type stays as generated.
                if (context != null && context.isSrcNg()) {
                    generateMemAndComVO.setType(MemAndComVO.VOEnum.C2);
                }
            }
        }

        // Written on every load, so the cached VO always matches the last node loaded.
        getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(generateMemAndComVO));
        return generateMemAndComVO;
    }

    /**
     * Returns the field when set in this request, else deserializes the page cache entry; returns
     * null before any node has been loaded.
     */
    public MemAndComVO getMemAndComVO() {
        if (this.memandcomvo != null) {
            return this.memandcomvo;
        }

        // An empty or missing entry means no node is loaded, which modelChanged and schemeChanged
        // test before clearing the spread.
        String serial = getPageCache().get(CACHE_MEMANDCOMVO);
        if (StringUtils.isNotEmpty(serial)) {
            this.memandcomvo = (MemAndComVO) deSerializedBytes(serial);
            return this.memandcomvo;
        } else {
            return null;
        }

    }

    /**
     * Looked up from MapViewManager on each call, with this plugin passed in.
     */
    private DiAbstractMemMapSheetHandel getHandel() {
        return MapViewManager.getDiViewHandel(this);
    }

    /**
     * Loads the spread model from the "KEY_SPREAD_MODEL" page cache entry. The first time, it
     * creates an empty one and caches it, so that later requests read the same model.
     */
    public SpreadManager getSpreadManager() {
        if (spreadManager == null) {
            // The cache holds JSON written by getSpreadModelSerial, which JsonSerializerUtil turns
            // back into a SpreadManager.
            String serial = getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial)) {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            } else {
                // The new model is cached at once, so sheet 0 and its "change" user object are
                // reachable in later requests.
                spreadManager = new SpreadManager(
                        ResManager.loadKDString("数据集成成员映射", "DIMemberMappingPlugin_11", "fi-bcm-formplugin", new Object[0]), null);
                getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spreadManager));
            }
        }
        return spreadManager;
    }

    @Override
    public SpreadManager getSpreadModel() {
        return getSpreadManager();
    }

    /**
     * Keeps the field and the page cache in step; callers replace the spread with an empty model
     * through this method.
     */
    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        spreadManager = spread;
        getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spread));
    }

    /**
     * Serializes with the same JsonSerializerUtil that getSpreadManager uses to read it back.
     */
    public String getSpreadModelSerial(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }

    /**
     * Reads the selected tab key from the "tabap" tab container.
     */
    private String getCurrentTab() {
        Tab subTab = (Tab) this.getControl("tabap");
        return subTab.getCurrentTab();
    }

    /**
     * Maps the current tab to its tree and throws for any other tab key; getCurTree falls back to
     * the simple tree instead.
     */
    private TreeView getCurrentTree() {
        String treeKey = null;
        switch (getCurrentTab()) {
            case TAB_SIMPLE:
                treeKey = TREE_SIMPLE;
                break;
            case TAB_COMBO:
                treeKey = TREE_COMBO;
                break;
            case TAB_SPECIAL:
                treeKey = TREE_SPECIAL;
                break;
            default:
                break;
        }
        // treeKey stays null only when no case matched.
        if (treeKey != null) {
            return getControl(treeKey);
        } else {
            throw new KDBizException("not find currentTree: " + getCurrentTab());
        }
    }

    /**
     * Spread F7 lookups and fill-backs are delegated entirely to the sheet handler.
     */
    @Override
    public void spreadF7LookUpData(LookUpDataArgs args) {
        getHandel().spreadF7LookUpData(args);
    }

    /**
     * Called for F7 fill-back in the spread; the handler writes the chosen item.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        getHandel().setSpreadF7Item(arg);
    }

    /**
     * Returns false when model or scheme is missing, otherwise the result of the scheme write
     * permission check. Without permission it disables save, import, reset order and the tab
     * container. It never enables anything; mutexControl does that from the lock result.
     */
    private Boolean checkAndSetWritePermission() {
        if (getModel().getValue(MODEL) == null || getModel().getValue(SCHEME) == null) {
            return false;
        }
        long schemeId = ((DynamicObject) getModel().getValue(SCHEME)).getLong("id");
        Long modelId = getModelId();// 界面模型Id
        Boolean hasWritePermission = DIIntegrationUtil.isWriteSchemePerm(schemeId, modelId);
        // Export, refresh and close are not in this list, so a read-only user can still use them.
        if (!hasWritePermission) {
            getView().setEnable(false, "bar_save", "btn_import", "btn_resetseq", "tabap");
        }
        return hasWritePermission;
    }

}
