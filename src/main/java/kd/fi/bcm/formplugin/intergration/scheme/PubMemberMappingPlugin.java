/*
 * Drives a form that edits the public member mappings of one model in a spreadsheet, with a tree
 * listing the model's mapping entries. After new data is created, the model id from the show
 * parameters fills the model field and the tree. Focusing a node checks the entry against stored
 * data, builds a MemAndComVO from its source and target dimensions, and has the view handler
 * rebuild the sheet. The spreadsheet model and that VO sit in instance fields that are restored
 * from the page cache when null, and a "change" user object on sheet 0 marks unsaved edits, which
 * switching nodes, closing, importing and refreshing all check first. Saving takes two steps:
 * doSave asks the client for the sheet JSON, and the client's invokeAction callback reaches
 * actionSave, which leaves persistence to the handler.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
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
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.business.integrationnew.service.PubMemberMapExportImp;
import kd.fi.bcm.business.integrationnew.util.IntegrationUtil;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.formplugin.intergration.membermap.handel.MapViewManager;
import kd.fi.bcm.formplugin.intergration.membermap.handel.PubAbstractMemMapSheetHandel;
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
 * 系统集成 > 维度映射 > 公共成员、组合映射
 */
public class PubMemberMappingPlugin extends SpreadBasePlugin implements ISpreadModelSupplier {

    /**
     * Toolbar whose item clicks go through beforeItemClick and then itemClick.
     */
    private static final String TOOLBARAP = "toolbarap";

    private static final String TAB_SIMPLE = "simpletab";
    /**
     * Tree of mapping entries; node ids are entry ids as strings, under a hidden root whose id is
     * "0".
     */
    private static final String TREE_SIMPLE = "simpletree";

    // 集成方案ID
    private static final String SCHEME = "scheme";
    // 模型
    private static final String MODEL = "model";
    // 电子表格-公共成员
    private static final String COMMEM_SPREAD = "commemspread";

    /**
     * Id of the node last loaded; initTree focuses it, if present, when the tree is built.
     */
    private static final String CACHE_SELECTNODE = "CACHE_SELECTNODE";

    /**
     * Id of the node whose sheet is shown; a click on the same id does nothing, and the
     * confirmations refocus it when a switch is saved or cancelled.
     */
    private static final String CACHE_LASTNODE = "CACHE_LASTNODE";

    /**
     * Page-cache key for the serialized MemAndComVO of the loaded node.
     */
    private static final String CACHE_MEMANDCOMVO = "cache_memandcomvo";

    /**
     * Filled lazily from the page-cache key KEY_SPREAD_MODEL by getSpreadManager; cacheSpreadModel
     * keeps the field and the cache in step.
     */
    private SpreadManager spreadManager;

    /**
     * Source and target description of the loaded node, set by changeNode and restored from
     * CACHE_MEMANDCOMVO when null.
     */
    private MemAndComVO memandcomvo;

    /**
     * Binds the base class's spreadsheet helpers to the commemspread control.
     */
    @Override
    public String getSpreadKey() {
        return COMMEM_SPREAD;
    }

    /**
     * The tree listener forwards every click to treeNodeClickDo, which guards unsaved edits before
     * a switch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(TOOLBARAP);
        TreeView tree = this.getControl(TREE_SIMPLE);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                treeNodeClickDo(evt);
            }
        });
        initSpreadListener();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        e.getProperty().getName();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Runs initModel once the form's data exists, so the model field can be set from the show
     * parameters.
     */
    @Override
    public void afterCreateNewData(java.util.EventObject e) {
        super.afterCreateNewData(e);
        initModel();
    }

    /**
     * A pending "change" flag cancels the close and asks Yes/No/Cancel; the "close" branch of
     * confirmCallBack then saves, or clears the flag and closes. With no flag the close goes
     * ahead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            e.setCancel(true);
            this.getView().showConfirm(
                    ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0])
                    , MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("close", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Each case matches the callback id of the ConfirmCallBackListener that opened the dialog.
        switch (callBackId) {
            case "change":
                // Yes on a node switch refocuses the node still shown and saves it; the pending
                // node is not loaded in this branch.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) { // 用户选择是
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    doSave(); // 保存数据
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) { // 用户选否
                    // No drops the edits by loading the node that treeNodeClickDo stored under
                    // "nodeId".
                    changeNode(getPageCache().get("nodeId")); // 放弃保存数据，切换节点
                } else { // 用户选择取消
                    // Cancel only puts the tree focus back on the node still shown.
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                }
                break;
            case "close":
                // On Yes the form saves and stays open; Cancel leaves it open too, since
                // beforeClosed already cancelled the close.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) { // 用户选择是
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    doSave(); // 保存数据
                } else if (MessageBoxResult.No.equals(messageBoxClosedEvent.getResult())) { // 用户选否
                    // Clearing the flag first lets beforeClosed pass when close() runs, instead of
                    // prompting again.
                    getSpreadManager().getBook().getSheet(0).getUserObject().remove("change");
                    this.getView().close();
                }
                break;
            // Reloads the node last clicked, discarding the edits.
            case "refreshSpreadData": // 刷新表格
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    String nodeid = getPageCache().get("nodeid");
                    changeNode(nodeid);
                }
                break;
            case "save":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) { // 用户选择是
                    TreeView tree = this.getControl(TREE_SIMPLE);
                    tree.focusNode(new TreeNode("0", getPageCache().get(CACHE_LASTNODE), ""));
                    doSave(); // 保存数据
                }
                break;
        }
    }

    /**
     * Before any item other than close, checkDimMapping confirms the focused entry still exists
     * with the same name; its exception stops the click with a reopen-page message. Nothing is
     * checked when no node has focus.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if (!"close".equals(itemKey)) {
            TreeView tree = getCurrentTree();
            String selectedNodeId = tree.getTreeState().getFocusNodeId();
            if (StringUtils.isNotEmpty(selectedNodeId)) {
                checkDimMapping(Long.parseLong(selectedNodeId));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "bar_save":
                doSave();
                break;
            case "btn_import":
                // 判断是否保存
                if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前设置未保存。", "ISDimMemberAndComSettingPlugin_27", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
                importDimMembers();
                break;
            case "btn_export":
                // Opens a modal picker that receives the model id; its "dimMapCallBack" close
                // callback returns a list of mapping ids for exportDimMembers.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("bcm_pubmappingselect");
                Long modelId = ((DynamicObject) getModel().getValue(MODEL)).getLong("id");
                showParameter.setCustomParam("modelId",modelId);
                OpenStyle openStyle = showParameter.getOpenStyle();
                openStyle.setShowType(ShowType.Modal);
                // 选择弹窗宽度
                StyleCss css = new StyleCss();
                css.setWidth("960");
                // 选择弹窗高度
                css.setHeight("580");
                openStyle.setInlineStyleCss(css);
                showParameter.setShowTitle(false);
                showParameter.setCloseCallBack(new CloseCallBack(this, "dimMapCallBack"));
                this.getView().showForm(showParameter);
                break;
            case "btn_refresh":
                checkChange();
                break;
        }
    }

    /**
     * With unsaved edits, the reload waits for an OK/Cancel confirmation under
     * "refreshSpreadData"; otherwise the node last clicked, kept under "nodeid", reloads at once.
     */
    private void checkChange() {
        if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("数据已经修改，要放弃修改的内容直接刷新吗？", "RptAdjustOffsetPlugin_10", "fi-bcm-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("refreshSpreadData", this));
        } else {
            String nodeId = getPageCache().get("nodeid");
            changeNode(nodeId);
        }
    }

    /**
     * Hooks spreadsheet events so that structure edits set the change flag and value edits reach
     * the view handler.
     */
    private void initSpreadListener() {

        registerAfterEvent(EventConstant.ActionName.CELL_SELECT, e -> {
            // Shows the text of the selection's top-left cell in the status bar, or an empty
            // string for an empty cell.
            Cell cell = getSpreadManager().getBook().getSheet(0).getCell(getSpreadSelector().getStartRow(), getSpreadSelector().getStartCol());

            StatusBarModel statusBarModel = new StatusBarModel();
            if (cell.getValue() != null) {
                statusBarModel.setCellNameStr(cell.getValue() + "");
            } else {
                statusBarModel.setCellNameStr("");
            }
            SpreadClientInvoker.invokeSetDisplayContent(this.getClientViewProxy(), this.getSpreadKey(), statusBarModel);
        });

        // Row and column inserts and removals resync the sheet size through updateRowAndCol and
        // set the change flag that the save prompts test.
        registerAfterEvent(EventConstant.ActionName.ADD_COL, e -> {
            AskExcuteInfo excuteinfo = (AskExcuteInfo) e.getSource();
            updateRowAndCol(excuteinfo);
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
            // A removal that touches a preset row returns before the sheet is resized or flagged.
            if (checkIsPreInsert(excuteinfo)) {
                return;
            }
            updateRowAndCol(excuteinfo);
            getSpreadManager().getBook().getSheet(0).putUserObject("change", true);
        });

        // Multi-cell updates go to the handler before they apply, single-cell updates after.
        registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e -> getHandel().beforeUpdateMulValue(e));

        registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> getHandel().afterUpdataValue(e));
    }

    /**
     * Rows 0 and 1 are preset: returns true, after a tip, when the removed indexes include either
     * of them. For example, removing rows 1 and 5 is refused, while removing rows 2 and 3 returns
     * false.
     */
    private boolean checkIsPreInsert(AskExcuteInfo excuteinfo) {
        Integer[] preRow = {0, 1};
        // 预制行不能直接删除
        if (excuteinfo.getOperationdata().contains(preRow[0]) || excuteinfo.getOperationdata().contains(preRow[1])) {
            this.getView().showTipNotification(ResManager.loadKDString("包含预置的行列不能删除。", "ISDimMemberAndComSettingPlugin_26", "fi-bcm-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public String getModelNumber() {
        return MemberReader.findModelNumberById(getModelId());
    }

    /**
     * Resets the view for the model passed as KEY_MODEL_ID. A cached VO means a sheet was built
     * before, so the handler clears it first.
     */
    private void initModel() {
        if (getMemAndComVO() != null) {
            getHandel().clearSpread();
        }
        // 重置电子表格模型
        SpreadManager sm = new SpreadManager(ResManager.loadKDString("集成成员及组合映射", "AbstractMemMapSheetHandel_0", "fi-bcm-formplugin", new Object[0]), null);
        // A fresh empty spreadsheet model replaces the cached one, so no content from an earlier
        // node survives.
        cacheSpreadModel(sm);
        // 清除之前选中缓存
        getPageCache().remove(CACHE_SELECTNODE);
        getPageCache().remove(CACHE_LASTNODE);
        Long modelId = (Long) getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (modelId == null) {
            // 获取不到模型id直接返回
            return;
        }
        getModel().setValue(MODEL, modelId); //加载模型
        // The model is fixed for this form, so its field is locked.
        this.getView().setEnable(false, MODEL);
        initTree(modelId);
    }

    /**
     * Builds a hidden root "0" with one child per entry of the model's first bcm_bdmapping record,
     * then focuses a node and loads it through treeNodeClickDo as if it had been clicked.
     */
    private void initTree(Long modelId) {
        TreeNode root = new TreeNode();
        root.setId("0");
        root.setText(ResManager.loadKDString("映射关系", "PubMemberMappingPlugin_0", "fi-bcm-formplugin", new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        List<TreeNode> children = root.getChildren();
        if (children == null) {
            children = new ArrayList<>(10);
            root.setChildren(children);
        }
        DynamicObject[] mappingSets = BusinessDataServiceHelper.load("bcm_bdmapping",
                "entryentity.id, entryentity.cusname",
                new QFilter[]{
                        new QFilter("model", "=", modelId)
                });
        // With no mapping record or no entries, the tree is left untouched and no sheet is loaded.
        if (mappingSets == null || mappingSets.length == 0) {
            return;
        }
        // Only the first record returned for the model is used.
        DynamicObject mappingSet = mappingSets[0];
        DynamicObjectCollection entryentity = mappingSet.getDynamicObjectCollection("entryentity");
        if (entryentity == null || entryentity.size() == 0) {
            return;
        }
        for (DynamicObject mapping : entryentity) {
            TreeNode temp = new TreeNode();
            // Node ids are the entry ids; changeNode and beforeItemClick parse them back to long.
            temp.setId(mapping.getString("id"));
            String text = mapping.getString("cusname");
            temp.setText(text);
            temp.setParentid(root.getId());
            children.add(temp);
        }
        TreeView tree = getCurrentTree();
        tree.deleteAllNodes();
        tree.addNode(root);
        tree.setRootVisible(false);
        TreeNode focusNode = children.size() > 0 ? children.get(0) : root;
        // A remembered selection takes the place of the first entry; its parent is the root.
        if (getPageCache().get(CACHE_SELECTNODE) != null) {
            focusNode = new TreeNode(root.getId(), getPageCache().get(CACHE_SELECTNODE), "");
        }
        tree.focusNode(focusNode);
        // Calls the click handling directly, so the focused entry's sheet loads now.
        treeNodeClickDo(new TreeNodeEvent(tree, focusNode.getParentid(), focusNode.getId()));
    }

    /**
     * Records the clicked id under "nodeid" for refresh, then loads it unless it is already shown.
     * Unsaved edits turn the switch into a Yes/No/Cancel prompt, with the target kept under
     * "nodeId". Example: node 101 is shown with the flag set, and a click on 102 prompts; No loads
     * 102 and Cancel refocuses 101.
     */
    public void treeNodeClickDo(TreeNodeEvent evt) {
        String lastNode = getPageCache().get(CACHE_LASTNODE);
        String nodeId = (String) evt.getNodeId();
        getPageCache().put("nodeid", nodeId);
        if (!nodeId.equals(lastNode)) {
            if (getSpreadManager().getBook().getSheet(0).getUserObject("change") != null) { // 判断是否有修改的数据
                this.getView().showConfirm(ResManager.loadKDString("当前设置未保存，是否保存？", "ISDimMemberAndComSettingPlugin_1", "fi-bcm-formplugin", new Object[0])
                        , MessageBoxOptions.YesNoCancel, new ConfirmCallBackListener("change", this));
                getPageCache().put("nodeId", nodeId);
            } else {
                changeNode(nodeId);

            }
        }
    }

    /**
     * Builds an Excel workbook for the given mapping ids, names it after the model, sends it for
     * download, then reports service errors and writes an operation log entry.
     */
    private void exportDimMembers(List<Long> dimMapIds) {
        String modelName = ((DynamicObject) getModel().getValue(MODEL)).getString("name");
        // 导出数据
        PubMemberMapExportImp exportService = new PubMemberMapExportImp();
        XSSFWorkbook workbook = exportService.exportData(dimMapIds);
        try {
            String url = ImportAndExportUtil.writeFile(workbook,
                    String.format(ResManager.loadKDString("%1$s_公共成员映射导出", "PubMemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]), modelName
                    ));
            downloadFile(url, "bcm_dimensionmanager", "3E7+2X6S09FC");
            //记录异常信息
            if (exportService.getErrors().size() > 0) {
                // Errors are joined with ";", so ["a", "b"] shows as "a;b"; the download has
                // already been sent by then.
                String errors = String.join(";", exportService.getErrors());
                this.getView().showTipNotification(errors);
            }

            // 记录日志
            writeMultiLangLog(
                    new OpNameMultiLangEnumBridge(
                            "导出公共成员映射",
                            "AbstractMemMapSheetHandel_17",
                            "fi-bcm-formplugin",
                            "Export public member mapping"),
                    new OPDescMultiLangEnumBridge(
                            "%s公共成员映射导出成功"
                            , "AbstractMemMapSheetHandel_18", "fi-bcm-formplugin", new String[]{modelName}));
        } catch (IOException e) {
            // A write failure is logged and rethrown as a business exception with an export-failed
            // message.
            log.error(e.getMessage());
            throw new KDBizException(
                    ResManager.loadKDString("导出失败", "DIMemberMappingPlugin_2", "fi-bcm-formplugin", new Object[0]));

        }
    }

    private String getOperationExport() {
        return ResManager.loadKDString("导出公共成员映射", "AbstractMemMapSheetHandel_17", "fi-bcm-formplugin", new Object[0]);
    }

    /**
     * Throws when the mapping set is enabled for this model; otherwise opens the import form,
     * whose importCloseCallBack rebuilds the sheet.
     */
    private void importDimMembers() {
        Boolean enable = IntegrationUtil.checkMappingSetEnable(0L, getModelId());
        if (enable) {
            throw new KDBizException(ResManager.loadKDString("当前映射关系已启用不能导入。", "PubMemberMappingPlugin_7", "fi-bcm-formplugin", new Object[0]));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_pubmemberimportstart");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("title", ResManager.loadKDString("成员映射", "DIMemberMappingPlugin_12", "fi-bcm-formplugin", new Object[0]));
        showParameter.setCustomParam("modelId", getModelId());
        showParameter.setCloseCallBack(new CloseCallBack(this, "importCloseCallBack"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("importCloseCallBack")) {
            getHandel().buildSpread(); // 刷新电子表格
        } else if (actionId.equals("dimMapCallBack")) {
            List<Long> dimMapIds = (List<Long>) closedCallBackEvent.getReturnData();
            // A null or empty selection from the export picker exports nothing.
            if (CollectionUtil.isEmpty(dimMapIds)) {
                return;
            }
            exportDimMembers(dimMapIds);
        }
    }

    /**
     * Loads the entry with the given id into the sheet under a loading mask. Id 0, the root, loads
     * nothing but is still recorded as selected and shown. The node keys are written only after a
     * successful load, because an exception from the checks skips them; the finally block hides
     * the mask either way.
     */
    private void changeNode(String nodeId) {
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("请等待", "ISDimMemberAndComSettingPlugin_2", "fi-bcm-formplugin", new Object[0])));
        try {
            // Long.parseLong throws NumberFormatException for a null or non-numeric id.
            long selectId = Long.parseLong(nodeId);
            if (selectId != 0) {
                checkDimMapping(selectId);
                log.startWatch();
                memandcomvo = geneMemVO(selectId);
                log.warn("dimMemberAndCom: create memandcomvo");
                getHandel().buildSpread();
                log.warn("dimMemberAndCom: buildSpread");
            }
            getPageCache().put(CACHE_SELECTNODE, nodeId);
            getPageCache().put(CACHE_LASTNODE, nodeId);
        } finally {
            this.getView().hideLoading();
        }
    }

    /**
     * Compares stored data with the tree: the entry id must still exist in a bcm_bdmapping record,
     * and its cusname must equal the focused node's text. A mismatch, such as a renamed or deleted
     * entry, throws the reopen-page message. The name is compared with the focused node, not with
     * the node for selectId.
     */
    private void checkDimMapping(long selectId) {
        TreeView treeView = this.getCurrentTree();
        Map<String, Object> node = treeView.getTreeState().getFocusNode();
        DynamicObject dyn = getMappingSetByItemId(selectId);
        if (dyn == null) {
            throw new KDBizException(ResManager.loadKDString("映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        DynamicObject obj = getMappingSetItemById(dyn, selectId);
        if (obj == null) {
            throw new KDBizException(ResManager.loadKDString("映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
        String name = obj.getString("cusname");
        if (!name.equals(node.get("text"))) {
            throw new KDBizException(ResManager.loadKDString("映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }
    }

    /**
     * Linear scan of the record's entries; returns null when no entry has the id.
     */
    private DynamicObject getMappingSetItemById(DynamicObject dyn, long selectId) {
        DynamicObjectCollection entryentity = dyn.getDynamicObjectCollection("entryentity");
        for (DynamicObject obj : entryentity) {
            if (obj.getLong("id") == selectId) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Loads the record that owns the entry, with the config and dimension references that
     * geneMemVO reads; checkDimMapping treats a null result as a changed mapping.
     */
    private DynamicObject getMappingSetByItemId(long selectId) {
        QFilter filters = new QFilter("entryentity.id", "=", selectId);
        return BusinessDataServiceHelper.loadSingle("bcm_bdmapping", "entryentity.id, entryentity.cusname, entryentity.config, entryentity.dimension", filters.toArray());
    }

    /**
     * 保存数据
     */
    private void doSave() {
        // Saving is refused while the mapping set is enabled. Otherwise the client is asked for
        // the sheet JSON and then calls actionSave through the invokeAction callback; this method
        // itself stores nothing.
        Boolean enable = IntegrationUtil.checkMappingSetEnable(0L, getModelId());
        if (enable) {
            throw new KDBizException(ResManager.loadKDString("当前映射关系已启用不能修改。", "PubMemberMappingPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }

        Map<String, String> params = new HashMap();
        params.put("callback", "invokeAction");
        params.put("invokemethod", "actionSave");
        SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), COMMEM_SPREAD, params);
    }

    /**
     * The method named in doSave's invokemethod parameter; the view handler does the saving.
     */
    public void actionSave(String spreadJson) {
        getHandel().actionSave();
    }

    /**
     * Describes the entry's mapping: the config reference becomes the source and the dimension
     * reference the target, each given as number, name and id. The VO is serialized into the page
     * cache so later requests can restore it.
     */
    private MemAndComVO geneMemVO(Long selectId) {
        MemAndComVO generateMemAndComVO = new MemAndComVO(1, 1, MemAndComVO.VOEnum.M);
        generateMemAndComVO.setDimMapId(selectId);
        DynamicObject dyn = getMappingSetByItemId(selectId);
        DynamicObject dynItem = getMappingSetItemById(dyn, selectId);
        if (dynItem == null) {
            throw new KDBizException(ResManager.loadKDString("映射关系发生改变，请重新打开页面。", "PubMemberMappingPlugin_1", "fi-bcm-formplugin", new Object[0]));
        }

        DynamicObject src = dynItem.getDynamicObject("config");
        String srcNumber = src.getString("number");
        String srcName = src.getString("name");
        Long srcId = src.getLong("id");
        generateMemAndComVO.addSource(srcNumber, srcName, "", srcId);

        DynamicObject tar = dynItem.getDynamicObject("dimension");
        String tarNumber = tar.getString("number");
        String tarName = tar.getString("name");
        Long tarId = tar.getLong("id");
        generateMemAndComVO.addTarget(tarNumber, tarName, "", tarId);
        getPageCache().put(CACHE_MEMANDCOMVO, toByteSerialized(generateMemAndComVO));
        return generateMemAndComVO;
    }




    /**
     * Checks the field first, then the page cache; returns null before any node has been loaded on
     * this page.
     */
    public MemAndComVO getMemAndComVO() {
        if (memandcomvo != null) {
            return memandcomvo;
        }
        String serial = getPageCache().get(CACHE_MEMANDCOMVO);
        if (StringUtils.isNotEmpty(serial)) {
            memandcomvo = (MemAndComVO) deSerializedBytes(serial);
            return memandcomvo;
        }
        return null;
    }

    /**
     * Looked up on each call; the handler builds, clears and saves the sheet and handles value
     * events for this plugin.
     */
    private PubAbstractMemMapSheetHandel getHandel() {
        return MapViewManager.getPubViewHandel(this);
    }

    /**
     * Restores the model from JSON in the page cache, or creates an empty one and caches it so
     * later requests restore the same model.
     */
    public SpreadManager getSpreadManager() {
        if (spreadManager == null) {
            String serial = getPageCache().get("KEY_SPREAD_MODEL");
            if (StringUtils.isNotEmpty(serial)) {
                spreadManager = JsonSerializerUtil.toSpreadManager(serial);
            } else {
                spreadManager = new SpreadManager(ResManager.loadKDString("数据集成成员映射",
                        "DIMemberMappingPlugin_11", "fi-bcm-formplugin", new Object[0]), null);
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
     * Updates the field and the cached JSON together, so both copies of the model agree.
     */
    @Override
    public void cacheSpreadModel(SpreadManager spread) {
        this.spreadManager = spread;
        getPageCache().put("KEY_SPREAD_MODEL", getSpreadModelSerial(spread));
    }

    public String getSpreadModelSerial(SpreadManager spread) {
        return JsonSerializerUtil.toJson(spread);
    }

    private String getCurrentTab() {
        Tab subTab = this.getControl("tabap");
        return subTab.getCurrentTab();
    }

    private TreeView getCurrentTree() {
        return this.getControl(TREE_SIMPLE);
    }

    /**
     * Fills an F7 selection back into the sheet through the view handler.
     */
    public void setSpreadF7Item(F7ItemFillBackArgs arg) {
        getHandel().setSpreadF7Item(arg);
    }


}
