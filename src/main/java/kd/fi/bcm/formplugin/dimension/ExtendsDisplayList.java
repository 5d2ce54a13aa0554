/*
 * Maintains one extension dimension of a selected model through a tree of its root and groups, a
 * member list and an extension data model list, each with its own toolbar. Page cache entries hold
 * the shared state: the model id ("KEY_MODEL_ID"), the extension dimension id, the clicked tree
 * node, and the cut and paste data. A tree click stores the node id and refreshes both lists, and
 * their filter listeners read that same id. Deletes and pastes run in two steps: a check method
 * stores ids in the page cache and shows a confirm, then confirmCallBack reads them back and
 * writes. Child forms closed with BTN_REFRESH make closedCallBack rebuild the tree.
 */
package kd.fi.bcm.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.common.cache.Cache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.dimension.helper.MemberServiceHelper;
import kd.fi.bcm.business.dimension.helper.SaveDimMemberHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.export.strategy.ExportExecuteStrategyContext;
import kd.fi.bcm.business.export.strategy.ExtendsPropertyExportStrategy;
import kd.fi.bcm.business.extdata.ExportExtModelServiceHelper;
import kd.fi.bcm.business.extdata.ExtDataServiceHelper;
import kd.fi.bcm.business.mq.consumer.MQMessagePublisherServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.LogConstant;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.GlobalCacheServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.cache.factory.CacheGenFactory;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.log.DimMemberOperateTypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.dimension.action.DimemberBaseAction;
import kd.fi.bcm.formplugin.dimension.factory.DimensionFactory;
import kd.fi.bcm.formplugin.dimension.search.DimensionMemberSearch;
import kd.fi.bcm.formplugin.dimension.search.helper.SearchCacheManager;
import kd.fi.bcm.formplugin.tree.dimension.ICEntityTreeBuilder;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

/**
 * 拓展维度
 */
public class ExtendsDisplayList extends AbstractBaseFormPlugin implements BeforeF7SelectListener, ClickListener, HyperLinkClickListener, TabSelectListener, TreeNodeClickListener {

    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(ExtendsDisplayList.class);
    /**
     * Keys of toolbar items, buttons and controls on the form. itemClick, click and
     * setToolBarVisible switch on these strings, so each must match the key defined in the form
     * layout.
     */
    protected static final String BAR_ITEM_ADD_SUB = "baritemaddsub";// 新增子级
    protected static final String BAR_ITEM_ADD_LEVEL ="baritemaddlevel";// 新增同级菜单
    protected static final String BAR_ITEM_ADD_SHARE = "baritemaddshare";// 新增引用
    protected static final String BAR_ITEM_DEL = "baritemdel";// 删除
    protected static final String BAR_ITEM_CUT = "baritemcut";// 剪切
    protected static final String BAR_ITEM_PASTE = "baritempaste";// 粘贴
    protected static final String BAR_IMPORT_CC = "barimportcc";// 数据导入
    protected static final String BAR_EXPORT_CC = "barexportcc";// 数据导出
    protected static final String DEFINED_PROPERTY = "definedproperty";// 自定义属性
    protected static final String NEW_ENUM_TYPE = "newenumtype";
    protected static final String NEW_ENUM = "newenum";
    protected static final String BAR_ITEM_REFRESH = "baritemrefresh";// 刷新
    protected static final String BTN_ADD_MODEL = "btn_add";// 新增按钮
    protected static final String BTN_DELETE = "btn_delete";// 删除按钮
    protected static final String BTN_ENABLE = "btn_enable";
    protected static final String BTN_UNABLE= "btn_unable";
    protected static final String BTN_EXPORT = "btn_export";
    protected static final String BTN_IMPORT= "btn_import";
    protected static final String BTN_DATADUMP= "btn_datadump";
    protected static final String BTN_REFRESH = "btn_refresh";
    protected static final String MODEL_KEY = "model";
    protected static final String TREE_VIEW_AP = "treeviewap";// 树控件
    protected static final String BTN_ADD = "btnadd";// 新增按钮
    protected static final String BTN_EDIT = "btnedit";// 编辑按钮
    protected static final String TOOL_BARAP_MODEL = "toolbarapmodel";
    protected static final String TOOL_BARAP_MEMBER = "toolbarapmember";
    protected static final String BILL_LIST_MODEL = "billlistapmodel";
    protected static final String BILL_LIST_MEMBER = "billlistapmember";

    /**
     * Page cache key holding the id, as a string, of the tree node clicked last. The member list
     * filter, the model list filter, validate, openNewFormPage, the move actions and the refresh
     * paths all read it.
     */
    protected static final String EXT_TREE_CLICK_CACHE = "extdimtreenodeclick";//缓存分组点击node节点
    /**
     * tabSelected writes the key of the selected tab under this page cache key.
     */
    protected static final String CUR_TAB_KEY_CACHE = "currentTabKey";//缓存当前标签页key值缓存
    /**
     * Page cache key for the id of the model's bcm_dimension_ext record. updateExtDimCache is the
     * one writer and stores an empty string when the model has no extension dimension; toolbar
     * visibility depends on that empty case.
     */
    protected static final String EXT_DIM_ID = "extDimId";
    /**
     * Type tags that extDimDataCheck sets per cut member to choose the capacity limit, the column
     * prefix and the running list of newly assigned columns.
     */
    private static final String EXTFIELD_NUM = "ExtField_Num";
    private static final String EXTFIELD_TEXT = "ExtField_Text";
    private static final String EXTFIELD_DATE = "ExtField_Date";
    /**
     * Prefixes of the physical column names a field member can be mapped to. extDimDataCheck
     * builds a mapping as prefix plus a 1-based index, for example "textext3" for the third text
     * column.
     */
    private static final String textPrefix = "textext";
    private static final String numPrefix = "numext";
    private static final String datePrefix = "dateext";

    @Override
    public void initialize() {
        super.initialize();

        // The tree click goes through an anonymous listener to nodeClick, which caches the node id
        // before refreshing both bill lists.
        TreeView tree = this.getControl(TREE_VIEW_AP);
        tree.addTreeNodeClickListener(new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent evt) {
                ExtendsDisplayList.this.nodeClick(evt);
            }
        });

        BillList billListMem = this.getControl(BILL_LIST_MEMBER);
        // Before each member row is sent to the client, setDpropertyValue overwrites its status
        // column with the joined custom property names.
        billListMem.addPackageDataListener(evt -> setDpropertyValue(evt));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String formId = e.getFormShowParameter().getFormId();
        long currUserId = RequestContext.get().getCurrUserId();
		// Cancels opening the form when the current user has no view permission on this form id
		// within the CM application, and the cancel message is shown instead.
		if (!PermissionServiceHelper.hasViewPermission(currUserId,
				AppMetadataCache.getAppInfo(ApplicationTypeEnum.CM.getAppnum()).getId(), formId)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("无任何报表体系权限，请联系体系管理员。",
					"UserSelectUtil_0", "fi-bcm-formplugin"));
		}
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks from both toolbars go to itemClick, and the two buttons go to click.
        this.addItemClickListeners(TOOL_BARAP_MODEL, TOOL_BARAP_MEMBER);
        this.addClickListeners(BTN_ADD,BTN_EDIT);

        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);

        BasedataEdit basedataEdit = this.getControl(MODEL_KEY);
        basedataEdit.addBeforeF7SelectListener(this);

        BillList billListMem = this.getControl(BILL_LIST_MEMBER);
        billListMem.addHyperClickListener(evt -> memberHyperLinkClick(evt));
        // Each time the member list loads, this adds the filter from addExtEntityFilter and orders
        // by level and then dseq, so the root and groups come before their field members.
        billListMem.addSetFilterListener(event -> {
            QFilter qFilter = addExtEntityFilter();
            event.getQFilters().add(qFilter);
            event.setOrderBy("level,dseq");
        });
        billListMem.addPackageDataListener(evt -> setDpropertyValue(evt));

        BillList billListModel = this.getControl(BILL_LIST_MODEL);
        billListModel.addHyperClickListener(evt -> modelHyperLinkClick(evt));
        // Each time the model list loads, this limits it to the current model. It narrows the list
        // to one extendsgroup only when the cached node is found in this model with a nonzero
        // parent, that is a group and not the root.
        billListModel.addSetFilterListener(event -> {
            String groupId = (String) this.getPageCache().get(EXT_TREE_CLICK_CACHE);
            QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
            if (StringUtils.isNotEmpty(groupId) && !"0".equals(groupId)) {
                QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
                qFilter.and("id", QCP.equals, Long.parseLong(groupId));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "parent", qFilter.toArray());
                // Example: with the root clicked, its parent is 0 and every extension data model
                // of the model is listed; with group 100 clicked, whose parent is the root, only
                // models whose extendsgroup is 100 are listed.
                if (dynamicObject != null && dynamicObject.getLong("parent") != 0) {
                    qf.and("extendsgroup", QCP.equals, Long.parseLong(groupId));
                }
            }
            event.getQFilters().add(qf);
            event.setOrderBy("id");
        });
    }

    /**
     * Joins the names of up to ten custom properties, dpropertyid1 to dpropertyid10, into the
     * row's status column, each followed by ";". Example: dpropertyid1 named "A", dpropertyid2
     * empty and dpropertyid3 named "B" give "A;B;".
     */
    private void setDpropertyValue(PackageDataEvent evt) {
        DynamicObject row = (DynamicObject) evt.getRowData();
        StringBuilder dpropertyId = new StringBuilder();
        for (int i = 1; i <= 10; i++) {
            if (!Objects.isNull(row.get("dpropertyid" + i))) {
                String str = row.getString("dpropertyid" + i + ".name");
                if (StringUtils.isNotEmpty(str)) {
                    // A name that already contains ";" ends the loop, and only the names collected
                    // before it are kept.
                    if (str.contains(";")) {
                        break;
                    }
                    dpropertyId.append(str);
                    dpropertyId.append(";");
                }
            }
        }
        // With no names collected, status is set to an empty string rather than left with its
        // stored value.
        if (StringUtils.isNotEmpty(dpropertyId.toString())) {
            row.set("status", dpropertyId.toString());
        } else {
            row.set("status", "");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads the model the user selected last. A null or "0" id hides the editing toolbar and
        // leaves "KEY_MODEL_ID" unset, and afterBindData then sees the empty key and stops.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), MODEL_KEY);
        if (modelId == null || modelId.equals("0")) {
            setToolBarVisible(false);
            return;
        }
        this.getModel().setValue(MODEL_KEY, modelId);
        // The model id is kept as a string in the page cache; updateExtDimCache and several
        // actions parse it back to a long.
        this.getPageCache().put("KEY_MODEL_ID", modelId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String modelStr = this.getPageCache().get("KEY_MODEL_ID");
        if(StringUtils.isEmpty(modelStr)) {
            setToolBarVisible(false);
            return;
        }
        // The extension dimension id must be resolved before the tree is built, because the
        // toolbar check just below and later actions read it from the cache.
        updateExtDimCache(this.getPageCache().get("KEY_MODEL_ID"));
        String extDimId = this.getPageCache().get(EXT_DIM_ID);
        // With no extension dimension for the model, the editing toolbar is hidden, but the tree
        // is still built, and an empty tree clears both lists.
        if(StringUtils.isEmpty(extDimId)){
            setToolBarVisible(false);
        }
        initExtDimTreeView(null);
        // setVisiableOfPro hides the member toolbar at first; tabSelected shows it once a tab
        // other than "modelpageap" is picked.
        setVisiableOfPro();
    }

    private void setToolBarVisible(boolean visible) {
        // Shows or hides every editing button of both toolbars together, as one flag.
        this.getView().setVisible(visible, BTN_ADD_MODEL,BTN_DELETE,BTN_ENABLE,BTN_UNABLE,BTN_EXPORT,BTN_IMPORT,BTN_DATADUMP,
                BAR_ITEM_ADD_SUB,BAR_ITEM_ADD_LEVEL,BAR_ITEM_ADD_SHARE,BAR_ITEM_DEL,BAR_ITEM_CUT,BAR_ITEM_PASTE,BAR_IMPORT_CC,BAR_EXPORT_CC,
                DEFINED_PROPERTY,"baritemmove","baritemap","baritemmenberap");
        // The two enum entries follow the model's isOpenNewEnum parameter and not the visible
        // flag: NEW_ENUM opens bcm_enum_manager when the parameter is true, and NEW_ENUM_TYPE
        // opens bcm_enumedit when it is false.
        this.getView().setVisible(ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum"), NEW_ENUM);
        this.getView().setVisible(!ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum"), NEW_ENUM_TYPE);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Dispatches both toolbars on the item key. Member actions read the member list selection,
        // and model actions read the model list selection.
        switch (key) {
            case BAR_ITEM_ADD_SUB: //新增子级
                this.addNewExtDim(key);
                break;
            case BAR_ITEM_ADD_SHARE: //新增引用
                this.addShare();
                break;
            case BAR_ITEM_DEL: //删除
                this.deleteMember();
                break;
            case BAR_ITEM_CUT:
            case BAR_ITEM_PASTE:
                this.memberCutAndPaste(key);
                break;
            case BAR_EXPORT_CC: //导出
                this.barexportcc();
                break;
            case BAR_IMPORT_CC: //导入
                this.barimportcc();
                break;
            case DEFINED_PROPERTY:
                this.definedproperty();
                break;
            case NEW_ENUM_TYPE:
                this.enumEvent();
                break;
            case NEW_ENUM:
                this.newEnum();
                break;
            case BTN_ADD_MODEL://新增按钮
                // Adding an extension data model needs a selected model; openNewFormPage then also
                // needs a group to be clicked in the tree.
                if(this.getValue(MODEL_KEY) == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择体系。","ExtendsModelListPlugin_3","fi-bcm-formplugin"));
                    return;
                }
                this.openNewFormPage();
                break;
            case BTN_DELETE://删除按钮
				BillList billlist = this.getControl(BILL_LIST_MODEL);
				ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
				if (selectedRows == null || selectedRows.size() == 0) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请选择要删除的数据模型。", "ExtendsModelListPlugin_2", "fi-bcm-formplugin"));
					return;
				}
				// Models numbered INTR_SALE, INTR_PURCHASE, INTR_CONSOL or INVEST are preset, and
				// a selection containing any of them is refused as a whole.
				List<String> selectRowNums = selectedRows.stream().map(o -> o.getNumber()).collect(Collectors.toList());
				if (selectRowNums.contains("INTR_SALE") || selectRowNums.contains("INTR_PURCHASE")
						|| selectRowNums.contains("INTR_CONSOL") || selectRowNums.contains("INVEST")) {
					this.getView().showTipNotification(ResManager.loadKDString("预置的拓展数据模型不允许删除。",
							"ExtendsModelListPlugin_6", "fi-bcm-formplugin"));
					return;
				}
				// 判断是否已被集成方案引用
				List<Long> selectRowIds = selectedRows.stream().map(o -> (Long) o.getPrimaryKeyValue())
						.collect(Collectors.toList());
				// The whole selection is refused when any bcm_isscheme record references one of
				// the selected models through extendsmodel.
				if (QueryServiceHelper.exists("bcm_isscheme", new QFilter[] { new QFilter("extendsmodel", "in", selectRowIds) })) {
					this.getView().showTipNotification(
							ResManager.loadKDString("已被集成方案引用，不允许修改拓展数据模型的字段或删除拓展数据模型。",
									"ExtendsModelListPlugin_10", "fi-bcm-formplugin"));
					return;
				}
				// checkDeleteStatus returns true only when no selected model has data or is in
				// use. The confirm's "model_delete_close" id then leads to deleteRecord in
				// confirmCallBack.
				if (checkDeleteStatus(selectedRows)) {
					ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
							"model_delete_close", this);
					this.getView().showConfirm(
							ResManager.loadKDString("确定要删除选中数据模型吗？", "ExtendsModelListPlugin_0", "fi-bcm-formplugin"),
							MessageBoxOptions.YesNo, confirmCallBackListener);
				} else {
					this.getView().showTipNotification(
							ResManager.loadKDString("选中数据模型有报表模板、权益抵销底稿模板或内部交易底稿模板引用，或已有数据，无法删除。",
									"ExtendsModelListPlugin_1", "fi-bcm-formplugin"));
				}
				break;
            case BTN_ENABLE://启用
                this.updateStatus("1");
                break;
            case BTN_UNABLE://禁用
                this.updateStatus("0");
                break;
            case BTN_IMPORT:
                this.openImportFormPage();
                break;
            case BTN_EXPORT:
                BillList billlist1 = this.getControl(BILL_LIST_MODEL);
                ListSelectedRowCollection selectedRows1 = billlist1.getSelectedRows();
                if (selectedRows1 == null || selectedRows1.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要导出的数据模型。","ExtendsModelListPlugin_9","fi-bcm-formplugin"));
                    return;
                }
                // Exports the selected models to a JSON download and writes an operation log with
                // an empty description.
                this.exportModelData(selectedRows1);
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("导出拓展数据模型", "ExtendsModelListPlugin_12", "fi-bcm-formplugin", "exportExtModel");
                writeOperationLog(opName, "");
                break;
            case BTN_DATADUMP://外系统维度映射
                this.extendsDataDump();
                break;
            case BAR_ITEM_REFRESH:
            case BTN_REFRESH:
                // Rebuilds the tree and clicks the cached node again, so the current group stays
                // selected if it still exists.
                this.initExtDimTreeView(this.getPageCache().get(EXT_TREE_CLICK_CACHE));
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // A model id of 0 means no model is selected, and no action runs.
        if(this.getModelId() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "ExtendsModelListPlugin_3", "fi-bcm-formplugin"));
            return;
        }
        QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
        // If the model has no extension dimension yet, BTN_ADD first asks the user to confirm, and
        // "new_extends_model" then opens showExtendsForm. Otherwise addNewExtDim(BTN_ADD) runs;
        // validate returns an empty map for this key, so openView gets null and opens a new
        // level-2 group under the root.
        boolean exists = QueryServiceHelper.exists("bcm_dimension_ext", qf.toArray());
        switch (key){
            case BTN_ADD://新增按钮
                if (exists) {
                    this.addNewExtDim(BTN_ADD);
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("当前操作不可逆，请确认是否继续？", "ExtendsDisplayList_0", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("new_extends_model", this));
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        switch (name){
            case MODEL_KEY:
                Object value = this.getModel().getValue(MODEL_KEY);
                // On a new model the tree is rebuilt, the selection is saved for the user, and the
                // model id and its extension dimension id are cached again. The editing toolbar is
                // shown only when that dimension exists.
                if (value != null) {
                    DynamicObject modelDy = (DynamicObject) value;
                    this.initExtDimTreeView(null);

                    String modelId = modelDy.getString("id");
                    UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                    this.getPageCache().put("KEY_MODEL_ID", modelId);
                    this.updateExtDimCache(modelId);
                    if(StringUtils.isEmpty(this.getPageCache().get(EXT_DIM_ID))) {
                        this.setToolBarVisible(false);
                    } else {
                        this.setToolBarVisible(true);
                    }
                } else {
                    // Clearing the model field is undone by writing the old value back from the
                    // change set, so the field does not stay empty.
                    Object oldValue = e.getChangeSet()[0].getOldValue();
                    this.getModel().setValue(MODEL_KEY, oldValue);
                }
                break;
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put(CUR_TAB_KEY_CACHE, tabKey);
        // Exactly one toolbar is visible at a time: the model toolbar on the "modelpageap" tab,
        // the member toolbar on any other tab.
        if ("modelpageap".equals(tabKey)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{TOOL_BARAP_MEMBER});
            this.getView().setVisible(Boolean.TRUE, new String[]{TOOL_BARAP_MODEL});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{TOOL_BARAP_MEMBER});
            this.getView().setVisible(Boolean.FALSE, new String[]{TOOL_BARAP_MODEL});

        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        String name = evt.getProperty().getName();
        switch (name){
            case MODEL_KEY:
                ListShowParameter param = (ListShowParameter) evt.getFormShowParameter();
                // In the RPT application, the model F7 list is filtered to models whose ReportType
                // is the RPT or PUB index; other applications get no extra filter.
                if (ApplicationTypeEnum.RPT  == ModelUtil.queryApp(this.getView())) {
                    QFilter qf = new QFilter("ReportType", "in", new String[]{ApplicationTypeEnum.RPT.getOIndex(),ApplicationTypeEnum.PUB.getOIndex()});
                    param.getListFilterParameter().setFilter(qf);
                }
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId){
            case BTN_REFRESH:
                // A child form may have created or changed the extension dimension, so its id is
                // read again before deciding anything. The tree is rebuilt around the cached node
                // only when the id is non-empty and not "0", and the toolbar follows the same
                // flag.
                updateExtDimCache(String.valueOf(getModelId()));
                String extDimId = this.getPageCache().get(EXT_DIM_ID);
                boolean flag = StringUtils.isNotEmpty(extDimId) && !"0".equals(extDimId);
                if (flag) {
                    this.initExtDimTreeView(this.getPageCache().get(EXT_TREE_CLICK_CACHE));
                }
                setToolBarVisible(flag);
                break;
            case "open":
                // "open" comes from openNewFormPage; only the model list is refreshed, because the
                // tree of groups is unchanged.
                this.billListModelRefresh();
                break;
            case "import":
                // A null return value means the import form was closed without a result, and no
                // result form opens.
                if (evt.getReturnData() == null) {
                    return;
                }
                // Shows the import result in a modal bcm_extmodel_import_info form, passing the
                // model id and the returned data as custom parameters.
                FormShowParameter param = new FormShowParameter();
                param.setFormId("bcm_extmodel_import_info");
                param.setCustomParam("KEY_MODEL_ID", getModelId());
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setCustomParam("result", evt.getReturnData());
                this.getView().showForm(param);
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        // Each confirm id is acted on only when the result equals Yes; any other result leaves the
        // data and the page cache unchanged.
        if("member_delete_close".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())){
            this.deleteMemberImpl();
        }else if("paste_comfirm".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())){
            String allcutmember = (String)this.getPageCache().get("allcutmember");
            String selectedPasteId = (String)this.getPageCache().get("selectedpasteId");
            // "allcutmember" is the comma-separated id list written by memberCutAndPaste. Each cut
            // member is logged against the paste target before pasteUpdate moves them. Afterwards
            // the cut keys are cleared so the same paste cannot run twice, and the search caches
            // are dropped before the tree is rebuilt.
            String[] ids = allcutmember.split(",");
            Object[] cutIds =  Arrays.stream(ids).map(x -> Long.parseLong(x)).collect(Collectors.toList()).toArray();
            DynamicObject pasteMember = BusinessDataServiceHelper.loadSingle(selectedPasteId,"bcm_structofextend");
            DynamicObject[] load = BusinessDataServiceHelper.load(cutIds, BusinessDataServiceHelper.newDynamicObject("bcm_structofextend").getDynamicObjectType());
            for (DynamicObject cutMember : load) {
                SaveDimMemberHelper.savePasteMemberOperateLog(cutMember,pasteMember);
                this.writePasteOpLog(cutMember, pasteMember);
            }
            this.pasteUpdate();
            this.getPageCache().put("cutmember",null);
            this.getPageCache().put("allcutmember",null);
            this.deleteDimCache();
            this.initExtDimTreeView(this.getPageCache().get(EXT_TREE_CLICK_CACHE));
        }else if("model_delete_close".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())){
            this.deleteRecord();
        }else if ("new_extends_model".equals(callBackId) && MessageBoxResult.Yes.equals(evt.getResult())) {
            this.showExtendsForm();
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate)args.getSource();
        String opName = operate.getOperateKey();
        // The up and down operations are done here by swapping dseq values, and the event is
        // cancelled so the framework's own operation does not run.
        if("baritemup".equals(opName) || "baritemdowm".equals(opName)) {
           this.downAndUpMember(opName);
           args.setCancel(true);
        }
    }

    private void updateExtDimCache(String modelId) {
        // Long.parseLong throws on an empty or non-numeric id, so callers pass the cached model id
        // only after checking that it is set.
        QFilter qFilter = new QFilter("model", QCP.equals, Long.parseLong(modelId));
        DynamicObject extDy = QueryServiceHelper.queryOne("bcm_dimension_ext", "id", qFilter.toArray());
        // Keeps the id of the first bcm_dimension_ext row of the model, or an empty string when
        // none exists.
        this.getPageCache().put(EXT_DIM_ID, extDy == null ? "" : extDy.getString("id"));
    }

    private void initExtDimTreeView(String clickId) {
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add(new QFilter("model", QCP.equals, getModelId()));
        // Level-3 field members are left out, so the tree holds just the level-1 root and the
        // level-2 groups, ordered by dseq.
        qfBuilder.add(new QFilter("level", QCP.not_equals, 3));

        String selectedFields = "id,name,number,parent,storagetype,dseq";
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_structofextend", selectedFields, qfBuilder.toArray(), "dseq");
        TreeView tree = this.getControl(TREE_VIEW_AP);
        tree.deleteAllNodes();
        AbstractTreeNode root = ICEntityTreeBuilder.getICEntityTreeNode(doc);
        // A null root means the model has no tree, and both lists are cleared so they do not keep
        // rows of the model shown before.
        if (root != null) {
            this.buildExtDimTree(root, clickId);
        } else {
            BillList billListMem = this.getControl(BILL_LIST_MEMBER);
            billListMem.clearData();
            BillList billListModel = this.getControl(BILL_LIST_MODEL);
            billListModel.clearData();
        }
    }

    private void buildExtDimTree(AbstractTreeNode<Object> root, String clickId) {
        TreeView tree = this.getControl(TREE_VIEW_AP);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<>(root);
            TreeNode nodeRoot = treemodel.buildEntryTree(tree);
            // Closes every node down to depth 999 and then opens just the root, so the tree shows
            // the root and its groups folded.
            nodeRoot.iterate(999, v -> v.setIsOpened(false));
            nodeRoot.iterate(0, v -> v.setIsOpened(true));
            // With no groups under the root nothing is clicked, and the cached node id keeps its
            // previous value.
            if(root.getChildren() == null) {
                return;
            }
            // A cached node other than the root is clicked with the parent id "root".
            // billListMemRefresh treats a non-empty parent as a group and filters by parent. The
            // root is clicked with an empty parent, so the list shows levels 1 to 3.
            if (StringUtils.isNotEmpty(clickId) && !clickId.equals(root.getId())) {
                this.getPageCache().put(EXT_TREE_CLICK_CACHE, clickId);
                tree.treeNodeClick("root", clickId);
                tree.focusNode(new TreeNode(root.getId(), clickId, ""));
            } else {
                this.getPageCache().put(EXT_TREE_CLICK_CACHE, root.getId());
                tree.treeNodeClick("", root.getId());
                tree.focusNode(new TreeNode("0", root.getId(), root.getName()));
            }
        }
    }

    /**
     * 根据集团参数设置枚举的按钮是否显示
     */
    private void setVisiableOfPro() {
        // The member toolbar starts hidden; the enum entries follow the same isOpenNewEnum rule as
        // setToolBarVisible.
        this.getView().setVisible(Boolean.FALSE, TOOL_BARAP_MEMBER);
        boolean isOpenNewEnum = ConfigServiceHelper.getBoolParam(getModelId(), "isOpenNewEnum");

        this.getView().setVisible(isOpenNewEnum, NEW_ENUM);
        this.getView().setVisible(!isOpenNewEnum, NEW_ENUM_TYPE);
    }

    private QFilter addExtEntityFilter() {
        // Builds the member list filter from the cached node: no node gives the whole model. A
        // level-1 node gives levels 1 to 3, and any other node gives itself plus its direct
        // children. Example: group 100 gives parent.id = 100 or id = 100.
        String extGroupCache = this.getPageCache().get(EXT_TREE_CLICK_CACHE);
        QFilter qFilter = new QFilter("model", QCP.equals, getModelId());
        if (StringUtils.isNotEmpty(extGroupCache)) {
            long extGId = StringUtils.isNotEmpty(extGroupCache) ? Long.parseLong(extGroupCache) : 0L;
            QFilter qf = new QFilter("id", QCP.equals, extGId);
            DynamicObject dy = QueryServiceHelper.queryOne("bcm_structofextend", "id, level", qf.toArray());
            if (dy != null && "1".equals(dy.getString("level"))) {
                qFilter.and(new QFilter("level", QCP.in, Arrays.asList(1, 2, 3)));
            } else if (dy != null) {
                qFilter.and(new QFilter("parent.id", QCP.equals, dy.getLong("id"))
                        .or(new QFilter("id", QCP.equals, dy.getLong("id"))));
            }
        }
        return qFilter;
    }

    private void nodeClick(TreeNodeEvent evt) {
        // The id is cached first, because both refresh methods and the filter listeners read it.
        this.getPageCache().put(EXT_TREE_CLICK_CACHE, evt.getNodeId().toString());
        this.billListMemRefresh(evt);
        this.billListModelRefresh();
    }

    private void billListModelRefresh() {
        BillList billListModel = this.getControl(BILL_LIST_MODEL);
        String groupId = (String) this.getPageCache().get(EXT_TREE_CLICK_CACHE);
        QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
        // Uses the same rule as the model list filter listener: narrow to extendsgroup only when
        // the clicked node has a nonzero parent.
        if (StringUtils.isNotEmpty(groupId) && !"0".equals(groupId)) {
            QFilter qFilter = new QFilter("model", QCP.equals, this.getModelId());
            qFilter.and("id", QCP.equals, Long.parseLong(groupId));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "parent", qFilter.toArray());
            if (dynamicObject != null && dynamicObject.getLong("parent") != 0) {
                qf.and("extendsgroup", QCP.equals, Long.parseLong(groupId));
            }
        }
        // Clearing the selection keeps rows selected under another group from being used by
        // delete, enable or export after the filter changes.
        billListModel.setClearSelection(Boolean.TRUE);
        billListModel.setOrderBy("id");
        billListModel.setFilter(qf);
        billListModel.refresh();
    }
    private void billListMemRefresh(TreeNodeEvent evt) {
        BillList billListMem = this.getControl(BILL_LIST_MEMBER);
        billListMem.setClearSelection(Boolean.TRUE);
        QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
        // The root is told apart by the event's parent id. An empty or null parent lists levels 1,
        // 2 and 3; any other parent lists the clicked node and its direct children.
        if(evt.getParentNodeId() == null || "".equals(evt.getParentNodeId())) {
            qf.and(new QFilter("level", QCP.in, Arrays.asList(1, 2, 3)));
        }else{
            qf.and(
                    new QFilter("parent", QCP.equals, Long.parseLong((String) evt.getNodeId()))
                            .or(new QFilter("id", QCP.equals, Long.parseLong((String) evt.getNodeId())))
            );

        }
        billListMem.setClearSelection(Boolean.TRUE);
        billListMem.setOrderBy("level,dseq");
        billListMem.setFilter(qf);
        billListMem.refresh();
    }

    private void memberHyperLinkClick(HyperLinkClickEvent evt){
        super.hyperLinkClick(evt);
        // Any other event type would fail the cast to BillListHyperLinkClickEvent; a null current
        // row leaves nothing to open.
        ListSelectedRow currentRow = ((BillListHyperLinkClickEvent) evt).getCurrentRow();
        if(currentRow == null){
            return;
        }
        QFilter qf = new QFilter("id", QCP.equals, currentRow.getPrimaryKeyValue());
        qf.and(new QFilter("model",QCP.equals, getModelId()));
        String selectFields = "id,name,number,simplename,enumitem,permclass,parent.id,member.id,exchange,entryrate,datatype,fieldmapped,level,description,grouptype,isparticipmerge,isaccountoffset,storagetype";
        // The member is loaded with the current model in the filter, so an id from another model
        // is not found.
        DynamicObject extDimMem = BusinessDataServiceHelper.loadSingle("bcm_structofextend", selectFields, qf.toArray());
        // Clicking the level-1 root edits the extension dimension itself. It opens a modal
        // bcm_extdimedit form filled from the cached dimension record, with status BTN_EDIT and a
        // BTN_REFRESH close callback.
        if (1 == extDimMem.getInt("level") ) {

            DynamicObject extDim = MemberReader.getDimensionDynById(LongUtil.toLong(this.getPageCache().get(EXT_DIM_ID)));
            FormShowParameter param = new FormShowParameter();
            param.setStatus(OperationStatus.EDIT);
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.getOpenStyle().setTargetKey("_submaintab_");
            param.setCaption(ResManager.loadKDString("拓展维度-编辑", "ExtDimEditPlugin_183", "fi-bcm-formplugin"));
            param.setFormId("bcm_extdimedit");
            param.setCustomParam("id",extDim.get("id"));
            param.setCustomParam("model", this.getModelId());
            param.setCustomParam("name", extDim.get("name"));
            param.setCustomParam("number", extDim.get("number"));
            param.setCustomParam("shortnumber", extDim.get("shortnumber"));
            param.setCustomParam("isuseddataperm", extDim.get("isuseddataperm"));
            param.setCustomParam("description", extDim.get("description"));
            param.setCustomParam("isExtDim",this.getPageCache().get("isExtDim"));
            param.setCustomParam("status",BTN_EDIT);
            CloseCallBack callBack = new CloseCallBack(this, BTN_REFRESH);
            param.setCloseCallBack(callBack);
            this.getView().showForm(param);
            return;
        }


        // Any other member opens bcm_structofextend in edit status in a new tab, with the fields
        // common to groups and fields. Level-specific parameters are added below.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_structofextend");
        showParameter.setCustomParam("id", currentRow.getPrimaryKeyValue() + "");
        showParameter.setCustomParam("dimensionID", this.getPageCache().get(EXT_DIM_ID));
        showParameter.setCustomParam("member", extDimMem.get("member.id"));

        showParameter.setCustomParam("name", extDimMem.get("name"));
        showParameter.setCustomParam("number", extDimMem.get("number"));
        showParameter.setCustomParam("simplename", extDimMem.get("simplename"));
        showParameter.setCustomParam("description",extDimMem.get("description"));
        showParameter.setCustomParam("datatype", extDimMem.get("datatype"));

        showParameter.setCustomParam("modelnumber", this.getCurModelNumber());
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
        showParameter.setCustomParam("entityId", "bcm_structofextend");
        showParameter.setCustomParam("parent", extDimMem.get("parent.id"));
        showParameter.setCustomParam("storagetype", extDimMem.get("storagetype"));
        showParameter.setCustomParam("isExtDim", "true");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setStatus(OperationStatus.EDIT);

        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_REFRESH);
        showParameter.setCloseCallBack(closeCallBack);

        // Group members get their grouptype and the merge and offset flags, with level passed as
        // "2".
        if(2 == extDimMem.getInt("level") || 1 == extDimMem.getInt("level")) {
            // 业务分组
            showParameter.setCustomParam("grouptype", extDimMem.get("grouptype"));
            showParameter.setCustomParam("isparticipmerge", extDimMem.get("isparticipmerge"));
            showParameter.setCustomParam("isaccountoffset", extDimMem.get("isaccountoffset"));
            showParameter.setCustomParam("level", "2");
            showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin"));
        }else if(3 == extDimMem.getInt("level")) {
            // A member whose datatype is "6" refers to an enum item, and that item's id is passed
            // as both value and enumitem.
            if ("6".equals(extDimMem.get("datatype"))) {
                showParameter.setCustomParam("value", ((DynamicObject) extDimMem.get("enumitem")).getLong("id"));
                showParameter.setCustomParam("enumitem", ((DynamicObject) extDimMem.get("enumitem")).getLong("id"));
            }
            showParameter.setCustomParam("fieldmapped", extDimMem.get("fieldmapped"));
            showParameter.setCustomParam("exchange", extDimMem.get("exchange"));
            // Field members also get their mapped column, exchange and entry rate, with level
            // passed as "3".
            showParameter.setCustomParam("datatype", extDimMem.get("datatype"));
            showParameter.setCustomParam("entryrate", extDimMem.get("entryrate"));

            showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
            showParameter.setCustomParam("level", "3");
            // 业务字段维成员
            showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin"));
        }
        this.getView().showForm(showParameter);
    }

    private void modelHyperLinkClick(HyperLinkClickEvent evt) {
        super.hyperLinkClick(evt);
        // Only a click in the number column opens the model.
        if("number".equals(evt.getFieldName())){
            BillList list = (BillList) evt.getSource();
            Object focusId = list.getFocusRowPkId();
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bcm_extendsmodel");
            // The page id includes the focused row id, so each model gets its own tab and opening
            // the same model again uses the same page id.
            parameter.setPageId(getView().getPageId() + "bcm_extendsmodel" + focusId);
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setCustomParam("KEY_MODEL_ID", getModelId());
            parameter.setCustomParam("focusId", focusId);
            CloseCallBack closeCallBack = new CloseCallBack(this, BTN_REFRESH);
            parameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(parameter);
        }
    }

    private void openNewFormPage(){

        // A new extension data model must belong to a group: no cached node, a missing node or the
        // level-1 root is refused with a tip.
        if (StringUtils.isEmpty(this.getPageCache().get(EXT_TREE_CLICK_CACHE))) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务分组行。","ExtDimEditPlugin_12","fi-bcm-formplugin"));
            return;
        }
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(this.getPageCache().get(EXT_TREE_CLICK_CACHE), "bcm_structofextend");
        if (dy == null) {
            this.getView().showTipNotification(ResManager.loadKDString("分组不存在，请联系管理员。","ExtDimEditPlugin_184","fi-bcm-formplugin"));
            return;
        }
        if (dy.getInt("level") == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择业务分组。","ExtDimEditPlugin_212","fi-bcm-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_extendsmodel");
        parameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The whole group object is passed as serialized bytes, so the new form receives it
        // without loading it again.
        parameter.setCustomParam("group", ObjectSerialUtil.toByteSerialized(dy));
        CloseCallBack closeCallBack = new CloseCallBack(this, "open");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);

    }
    private void addNewExtDim(String key) {
        // validate returns a map with "code" and "msg". On success "msg" holds the group record,
        // and on failure it holds the tip text.
        Map<String, Object> validateResult = validate(key);
        if(ResultStatusEnum.FAIL.getCode().equals(validateResult.get("code"))){
            this.getView().showTipNotification(validateResult.get("msg").toString());
            return;
        }
        DynamicObject dynamicObject = (DynamicObject)validateResult.get("msg");
        openView(key, dynamicObject);
    }

    private List<Long> getSelectMembers () {

        BillList billList = this.getControl(BILL_LIST_MEMBER);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // The result is not null: an empty list when no row is selected, otherwise the selected
        // primary keys as longs.
        if (CollectionUtils.isEmpty(selectedRows)) {
            return new ArrayList<>(10);
        } else  {
            return selectedRows.stream().map(row -> (Long)row.getPrimaryKeyValue()).collect(Collectors.toList());
        }
    }

    private Map<String, Object> validate(String key) {
        Map<String, Object> result = new HashMap<>(2);
        // Only BAR_ITEM_ADD_SUB is checked. A field member needs a clicked node that exists and is
        // a group, not the root. Any other key returns an empty map with no code.
        if(BAR_ITEM_ADD_SUB.equals(key)){
            if(StringUtils.isEmpty(this.getPageCache().get(EXT_TREE_CLICK_CACHE))){
                result.put("code", ResultStatusEnum.FAIL.getCode());
                result.put("msg", ResManager.loadKDString("请选择业务分组行。","ExtDimEditPlugin_12","fi-bcm-formplugin"));
                return result;
            }
            QFilter qf = new QFilter("id", QCP.equals, Long.valueOf(this.getPageCache().get(EXT_TREE_CLICK_CACHE)));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "id,number,level,parent.id, grouptype", qf.toArray());
            if (dynamicObject == null) {
                result.put("code", ResultStatusEnum.FAIL.getCode());
                result.put("msg", ResManager.loadKDString("分组不存在，请联系管理员。","ExtDimEditPlugin_184","fi-bcm-formplugin"));
                return result;
            }
            if (1 == dynamicObject.getInt("level")) {
                result.put("code", ResultStatusEnum.FAIL.getCode());
                result.put("msg", ResManager.loadKDString("请选择业务分组。","ExtDimEditPlugin_212","fi-bcm-formplugin"));
                return result;
            }
            result.put("code", ResultStatusEnum.SUCCESS.getCode());
            result.put("msg", dynamicObject);
        }
        return result;
    }

    private void openView(String key, DynamicObject dynamicObject) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("bcm_structofextend");
        showParameter.setCustomParam("isExtDim", "true");
        showParameter.setCustomParam("modelnumber", this.getCurModelNumber());
        showParameter.setFormId("bcm_structofextend");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId() + "");
        showParameter.setCustomParam("dimensionID", this.getPageCache().get(EXT_DIM_ID));
        showParameter.setCustomParam("actionName",key);
        showParameter.setStatus(OperationStatus.ADDNEW);
        // BAR_ITEM_ADD_SUB opens a new level-3 field under the validated group, which takes over
        // the group's grouptype.
        if(ExtendsDisplayList.BAR_ITEM_ADD_SUB.equals(key)){
            showParameter.setCustomParam("level", "3");
            showParameter.setCustomParam("parent", dynamicObject.getLong("id"));
            showParameter.setCustomParam("grouptype", dynamicObject.getString("grouptype"));
            showParameter.setCaption(ResManager.loadKDString("拓展维字段成员", "ExtDimEditPlugin_17", "fi-bcm-formplugin"));

        } else {
            // Any other key opens a new level-2 group whose parent is the model's level-1 root.
            // queryOne takes the first root row, and dynamicObject is not used on this path.
            QFilter qf = new QFilter("model", QCP.equals, this.getModelId());
            qf.and("level", QCP.equals, 1);
            DynamicObject rootDy = QueryServiceHelper.queryOne("bcm_structofextend", "id", qf.toArray());
            showParameter.setCustomParam("parent", rootDy.getLong("id"));
            showParameter.setCustomParam("level", "2");
            showParameter.setCaption(ResManager.loadKDString("拓展维业务分组成员", "ExtDimEditPlugin_16", "fi-bcm-formplugin"));
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        CloseCallBack closeCallBack = new CloseCallBack(ExtendsDisplayList.this, BTN_REFRESH);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * Opens the sharing list so a reference member can be added to the extension dimension.
     * Dimension name and number come from bcm_dimension_ext by the cached id.
     */
    private void addShare() {
        String dimensionID = this.getPageCache().get(EXT_DIM_ID);
        String modelkey = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
        // A cached dimension id that matches no row shows the select-row tip and opens nothing.
        if (dcs == null || dcs.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "ExtDimEditPlugin_22", "fi-bcm-formplugin"));
            return;
        }
        String dimensionNumber = dcs.get(0).getString("number");
        String dimensionName = dcs.get(0).getString("name");

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("opType", "new");
        showParameter.setFormId("bcm_sharinglist");
        showParameter.setCustomParam("dimensionId", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelkey);
        showParameter.setCustomParam("memberentity", "bcm_structofextend");
        showParameter.setCustomParam("dimensionname", dimensionName);
        showParameter.setCustomParam("dimensionnumber", dimensionNumber);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(ExtendsDisplayList.this, BTN_REFRESH);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void deleteMember(){
        BillList billList = this.getControl(BILL_LIST_MEMBER);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() < 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "ExtDimEditPlugin_22","fi-bcm-formplugin"));
            return;
        }
        // checksuperiors runs every check and shows a confirm; nothing is deleted until
        // "member_delete_close" returns Yes.
        List<Long> ids = selectedRows.stream().map(x->(Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
        checksuperiors(ids);// 校验后确认级联删除
    }

    protected void checksuperiors(List<Long> selectMembers) {
        // Collects the selected members and every member copied from them through copyfrom, so the
        // shared references are deleted with their source.
        QFilter qf = new QFilter("id", QCP.in, selectMembers);
        qf.or(new QFilter("copyfrom", QCP.in, selectMembers)); // 包含引用成员

        String selectFields = "id, number, name, level, issysmember, storagetype, grouptype, parent, parent.grouptype";
        DynamicObjectCollection results = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[] {qf });

        //级联删除子集
        List<DynamicObject> bizMem = results.stream().filter(x -> 2 == x.getInt("level")).collect(Collectors.toList());

        //级联删除对应字段
        if (bizMem.size() > 0) {
            // 1. 查询子成员
            List<Long> childIds = bizMem.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
            // For each selected group, its child fields are added, and then every copy of those
            // fields, so deleting a group cascades to its fields and their references. Rows can
            // appear twice in results; the id sets built below merge the duplicates.
            QFilter qFilter = new QFilter("parent", QCP.in, childIds);
            DynamicObjectCollection childMems = QueryServiceHelper.query("bcm_structofextend", selectFields,new QFilter[]{qFilter});
            results.addAll(childMems);
            // 2. 查询引用成员
            Set<Long> sharIds = childMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            QFilter fSids = new QFilter("copyfrom", QCP.in, sharIds);
            DynamicObjectCollection sharMems = QueryServiceHelper.query("bcm_structofextend", selectFields,new QFilter[]{fSids});
            results.addAll(sharMems);
        }
        // A single preset member, issysmember = 1, anywhere in the collected rows blocks the whole
        // deletion.
        if (results.stream().anyMatch(x -> 1 == x.getInt("issysmember"))) {
            this.getView().showTipNotification(ResManager.loadKDString("不可删除预置成员。", "DimensionDisplayList_151", "fi-bcm-formplugin"));
            return;
        }

        Set<Long> memIds = results.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        // Members used by an equity offset working paper template cannot be deleted; the check
        // covers every collected id.
        if (PaperTemplateService.existsByExtMem(memIds)) {
            this.getView().showTipNotification(ResManager.loadKDString("已被权益抵销底稿模板引用的成员不可删除。", "ExtDimEditPlugin_205", "fi-bcm-formplugin"));
            return;
        }

        // The data and model reference checks below run on level-3 field members only; groups are
        // checked only through their fields.
        Set<DynamicObject> fieldMems = results.stream().filter(x -> x.getInt("level") == 3).collect(Collectors.toSet());
        Set<Long> allIds = fieldMems.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());

        if (allIds.size() != 0) {
            // 查询字段成员所属的业务分组
            DynamicObjectCollection parents = QueryServiceHelper.query("bcm_structofextend","parent",
                    new QFilter[]{new QFilter("id", QCP.in, allIds)});
            Set<Long> parentIds = parents.stream().map(x -> x.getLong("parent")).collect(Collectors.toSet());
            DynamicObjectCollection parentMems = QueryServiceHelper.query("bcm_structofextend", selectFields,
                    new QFilter[]{new QFilter("id", QCP.in, parentIds)});
            String shownumber = MemberReader.findModelSNumberById(getModelId());
            // 按业务分组归集字段成员的id和编码
            Map<DynamicObject, List<Long>> map = new HashMap<>(16);
            Map<DynamicObject, List<String>> numMaps = new HashMap<>(16);
            parentMems.forEach(x->{
                List<Long> ids = new ArrayList<>(16);
                List<String> nums = new ArrayList<>(16);
                fieldMems.forEach(y->{
                    long groupId = x.getLong("id");
                    long fieldPid = y.getLong("parent");
                    if (groupId == fieldPid) {
                        ids.add(y.getLong("id"));
                        nums.add(y.getString("number"));
                    }
                });
                map.put(x, ids);
                numMaps.put(x, nums);
            });
            // When no owning group is found, the method returns without any tip or confirm.
            if(map.size() == 0) {
                return;
            }
            Iterator<Map.Entry<DynamicObject, List<Long>>> groupInfo = map.entrySet().iterator();
            while (groupInfo.hasNext()) {
                Map.Entry<DynamicObject, List<Long>> next = groupInfo.next();
                DynamicObject group = next.getKey();
                List<Long> fieldIds = next.getValue();
                // For each group, the deletion stops when any of its fields is used by an
                // extension data model or has stored data in the model.
                if (ExtDataServiceHelper.isExistQuoteOfExtModel(fieldIds)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已被模型引用的成员不可删除。","ExtDimEditPlugin_70","fi-bcm-formplugin"));
                    return;
                }
                if (ExtDataServiceHelper.isExistDataOfExt(shownumber, fieldIds, group)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在数据的成员不可删除。", "ExtDimEditPlugin_206", "fi-bcm-formplugin"));
                    return;
                }
            }
            Iterator<Map.Entry<DynamicObject, List<String>>> groupNumsInfo = numMaps.entrySet().iterator();
            while (groupNumsInfo.hasNext()) {
                Map.Entry<DynamicObject, List<String>> next = groupNumsInfo.next();
                List<String> fieldNums = next.getValue();
                // Field numbers are also checked for data in the investment extension model, with
                // an empty string as the second argument.
                if (ExtDataServiceHelper.isExistDataOfInvestExtMem(shownumber, "", fieldNums)) {
                    this.getView().showTipNotification(ResManager.loadKDString("已存在数据的成员不可删除。", "ExtDimEditPlugin_206", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        // 最后判断是否确认删除
        String message = ResManager.loadKDString("确认是否删除？", "ISSchemeListPlugin_32","fi-bcm-formplugin");
        // Selects shared references numbered INTR_000 or INTR_001 whose parent group has grouptype
        // "2". Deleting such a reference without also deleting its group changes the confirm text
        // into a warning that names them.
        List<DynamicObject> intrDys = results.stream().filter(x -> "2".equals(x.getString("parent.grouptype"))
                && ("INTR_000".equals(x.getString("number")) || "INTR_001".equals(x.getString("number")))
                && StorageTypeEnum.SHARE.getOIndex().equals(x.getString("storagetype"))).collect(Collectors.toList());
        Set<Long> delIds = results.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
        Set<Long> groupIds = results.stream().filter(x -> "2".equals(x.getString("level")))
                .map(x -> x.getLong("id")).collect(Collectors.toSet());
        // A reference is left out of the warning when its parent group is being deleted too.
        // Example: deleting only the share INTR_000 named X lists "INTR_000 X".
        List<DynamicObject> noChoiseParIntrDys = intrDys.stream().filter(x -> !groupIds.contains(x.getLong("parent")))
                .collect(Collectors.toList());
        if (noChoiseParIntrDys.size() > 0) {
            Map<String, String> num2Names = noChoiseParIntrDys.stream()
                    .collect(Collectors.toMap(x -> x.getString("number"), y -> y.getString("name"), (v1, v2) -> v1));
            Iterator<Map.Entry<String, String>> iterator = num2Names.entrySet().iterator();
            StringBuilder sb = new StringBuilder();
            while (iterator.hasNext()) {
                Map.Entry<String, String> next = iterator.next();
                sb.append(next.getKey()).append(" ");
                sb.append(next.getValue());
                if (iterator.hasNext()) {
                    sb.append(",");
                }
            }
            message = String.format(ResManager.loadKDString("合并方数据模型需包含“%s”成员，请确认是否需要继续删除？", "ExtDimEditPlugin_208", "fi-bcm-formplugin"), sb);
        }
        // The ids are stored in the page cache as a comma-separated string, because
        // deleteMemberImpl runs in a later request after the confirm.
        List<Long> ids = new ArrayList<>(delIds);
        StringBuilder st = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            st.append(ids.get(i));
            if (i != ids.size()) {
                st.append(",");
            }
        }
        this.getPageCache().put("delIds",st.toString());
        this.getView().showConfirm(message, MessageBoxOptions.OKCancel,new ConfirmCallBackListener("member_delete_close", this));
    }

    private void deleteMemberImpl(){
        String delIds = this.getPageCache().get("delIds");
        String[] memIds = delIds.split(",");
        List<String> ls2 = new ArrayList<>();

        String dimensionID = this.getPageCache().get(EXT_DIM_ID);
        String modelId = this.getPageCache().get("KEY_MODEL_ID");

        // Every write below shares one transaction: member records, tree rows, leaf flags and
        // permissions. Any exception marks a rollback and is rethrown as KDBizException.
        try(TXHandle tx = TX.required()) {
            try{
                //需要删除的叶子节点加入集合里面，id和member是一一对应的
                String selectFields = "id,name,member,model,dimension,number,parent.id,level,storagetype";
                DynamicObjectCollection docs = QueryServiceHelper.query("bcm_structofextend", selectFields, new QFilter[]{new QFilter("id", QCP.in, LongUtil.toLongList(Arrays.asList(memIds)))});
                Map<String, DynamicObject> memmap = new HashMap<String, DynamicObject>(16);
                docs.forEach(d -> memmap.put(d.getString("id"), d));
                List<String> opDescriotions = new ArrayList<>(10);
                for (int i = 0; i < memIds.length; i++) {
                    DynamicObject obj = memmap.get(memIds[i]);
                    // An id whose row is already gone is skipped, so it adds no member reference
                    // or log line.
                    if (obj == null) {
                        continue;
                    }
                    ls2.add(obj.getString("member"));
                    String number = obj.getString("number");
                    String name = obj.getString("name");
                    String storagetype = obj.getString("storagetype");
                    // Storage type "3" is labelled with the SHARE name in the log, and other types
                    // get an empty label, for example "F001  Amount()".
                    String stoType = "3".equals(storagetype) ? StorageTypeEnum.SHARE.getName() : "";
                    opDescriotions.add(number + "  " + name + "(" + stoType + ")");
                }
                // The bcm_membofextend records linked through each row's member field are deleted
                // before the tree rows themselves.
                BusinessDataWriter.delete(EntityMetadataCache.getDataEntityType("bcm_membofextend"), ls2.toArray());

                Set<String> treeMemIds = new HashSet<>(Arrays.asList(memIds));
                SaveDimMemberHelper.saveDeleteLog("bcm_structofextend", treeMemIds, getUserId());
                if (opDescriotions.size() > 0) {
                    opDescriotions = opDescriotions.stream()
                            .map(desc -> String.format(ResManager.loadKDString("“%1$s”删除成功。", "DimensionDisplayList_94",
                                    "fi-bcm-formplugin"), desc))
                            .collect(Collectors.toList());
                    OperationLogUtil.batchWriteOperationLog(this.getView(),
                            ResManager.loadKDString("删除", "DimensionDisplayList_95", "fi-bcm-formplugin"), opDescriotions,
                            getModelId());
                }
                // The tree rows are deleted after logging, so the log above could still read their
                // numbers and names.
                DeleteServiceHelper
                        .delete(BusinessDataServiceHelper.newDynamicObject("bcm_structofextend").getDataEntityType(), memIds);
                // 查询业务分组
                QFilter qFilter = new QFilter("model", QCP.equals, Long.parseLong(modelId));
                qFilter.and(new QFilter("level", QCP.equals, 2));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_structofextend", "id", new QFilter[] { qFilter });
                // Every level-2 group of the model is checked again, not just the parents of
                // deleted rows, so a group left without children is marked as a leaf.
                for (DynamicObject dynamicObject : dynamicObjects) {
                    UpdateParentIsLeafByParent(dynamicObject.getLong("id"), "bcm_structofextend");
                }
                // Member permission rows of the deleted members are removed for this dimension and
                // model.
                deleteMemberPerm(treeMemIds, LongUtil.toLong(dimensionID), LongUtil.toLong(modelId));
            }catch(Exception e){
                tx.markRollback();
                throw new KDBizException(e, new ErrorCode("", e.getMessage()));
            }
        }
        // Runs after the transaction has closed, so search caches are dropped only once the
        // deletion has committed.
        this.deleteDimCache();
        this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "DimensionDisplayList_96","fi-bcm-formplugin"));
        // If the clicked group was deleted, its cached id is removed, and the rebuild then selects
        // the root.
        if(StringUtils.isNotEmpty(this.getPageCache().get(EXT_TREE_CLICK_CACHE))) {
            QFilter qf = new QFilter("id", QCP.equals, Long.parseLong(this.getPageCache().get(EXT_TREE_CLICK_CACHE)));
            if (!QueryServiceHelper.exists("bcm_structofextend", qf.toArray())) {
                this.getPageCache().remove(EXT_TREE_CLICK_CACHE);
            }
        }
        this.initExtDimTreeView(this.getPageCache().get(EXT_TREE_CLICK_CACHE));
    }

    /**
     * 根据parentId修改父成员节点叶子节点
     */
    private void UpdateParentIsLeafByParent(long parentId, String entityName) {
        // Sets isleaf to 1 when the member has no children, and saves it. It never sets isleaf to
        // 0; pasteUpdate does that for a paste target.
        QFilter filter = new QFilter("parent", QCP.equals, parentId);
        QFilter[] filters = new QFilter[] { filter };
        DynamicObjectCollection dcs = QueryServiceHelper.query(entityName, "number", filters);
        if (dcs == null || dcs.size() == 0) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(parentId, entityName);
            dynamicObject.set("isleaf", 1);
            SaveServiceHelper.save(dynamicObject.getDataEntityType(), new Object[] { dynamicObject });
        }
    }

    protected void deleteMemberPerm(Set<String> deleteTreeMember, Long dimensionID, Long modelId) {
        // Member ids arrive as strings and are converted to longs. Only rows matching the member,
        // dimension and model together are deleted.
        QFilter qff1 = new QFilter("member", QCP.in, LongUtil.toLongList(deleteTreeMember)).and("dimension", QCP.equals, dimensionID).and("model", QCP.equals, modelId);
        QFilter[] filters1 = new QFilter[] { qff1 };
        DeleteServiceHelper.delete("bcm_memberperm", filters1);
    }

    /**
     * 删除成功之后删除成员的缓存.
     */
    protected void deleteDimCache() {
        // Clears every cached member search and every global cache key starting with
        // "MemberSearch_", not just the entries of this dimension or model.
        SearchCacheManager searchCacheManager = new SearchCacheManager();
        Cache<String, DimensionMemberSearch> dimensionMemberSearchLoadingCache = searchCacheManager.getDimensionMemberSearch();
        dimensionMemberSearchLoadingCache.invalidateAll();
        GlobalCacheServiceHelper.getCommonCache().invalidateStartsWithKey("MemberSearch_");
    }

    private void memberCutAndPaste(String key){
        // Cut and paste share one selection rule: nothing selected shows a tip.
        List<Long> selectMemberIds = this.getSelectMembers();
        if (selectMemberIds == null || selectMemberIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30","fi-bcm-formplugin"));
            return;
        }
        if (BAR_ITEM_CUT.equals(key)) {
            // Each cut member must pass the cut action's check; the first message stops the whole
            // cut.
            for (Long selectMemberId : selectMemberIds) {
                DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId),
                "", "bcm_structofextend", "", this.getPageCache().get("KEY_MODEL_ID"), 0L);
                String message = action.checkCutOperation(selectMemberId, null);
                if (!StringUtils.isEmpty(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
            }

            QFilter qcf = new QFilter("id", QCP.in, selectMemberIds);
            DynamicObjectCollection datas = QueryServiceHelper.query("bcm_structofextend",
                    "id,number,name,storagetype,parent", new QFilter[]{qcf});
            Set<Long> parents = new HashSet<>();
            datas.forEach(x -> parents.add(x.getLong("parent")));
            // All cut members must sit under the same group; members from two or more parents are
            // refused.
            if (parents.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择同一业务分组下的成员。", "ExtDimEditPlugin_69", "fi-bcm-formplugin"));
                return;
            }

            if (datas != null && datas.size() > 0) {
                for (int i = 0; i < datas.size(); i++) {
                    SaveDimMemberHelper.saveSingleMemberOperateLog("bcm_structofextend",
                    datas.get(i).getLong("id"), this.getUserId(), DimMemberOperateTypeEnum.CUT);
                }
            }

            // Cutting only records the ids as a comma-separated string in "allcutmember"; nothing
            // moves until a paste is confirmed.
            StringBuilder sb = new StringBuilder();
            if (selectMemberIds != null && selectMemberIds.size() > 0) {
                for (int i = 0; i < selectMemberIds.size(); i++) {
                    sb.append(selectMemberIds.get(i));
                    if (i != selectMemberIds.size() - 1) {
                        sb.append(",");
                    }
                }
            }
            this.getPageCache().put("allcutmember", sb.toString());

        } else if (BAR_ITEM_PASTE.equals(key)) {
            // A paste needs exactly one target row, and the checks above ensure at least one is
            // selected.
            if (selectMemberIds.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择单行。", "ExtDimEditPlugin_62", "fi-bcm-formplugin"));
                return;
            }
            Long selectMemberId = selectMemberIds.get(0);
            Map<Long, String> id2Mapping = new HashMap<>(16);
            DimemberBaseAction action = DimensionFactory.getMemberCutAction(String.valueOf(selectMemberId),
             "", "bcm_structofextend", "", this.getPageCache().get("KEY_MODEL_ID"),0L);
            // A paste without an earlier cut in this page is refused.
            if (StringUtils.isEmpty(this.getPageCache().get("allcutmember"))) {
                this.getView().showTipNotification(ResManager.loadKDString("请先剪切维度成员。", "DimensionDisplayList_50", "fi-bcm-formplugin"));
                return;
            }
            String message = action.checkPasteOperation(selectMemberId,
             this.getPageCache().get("allcutmember").split(","));
            if (!StringUtils.isEmpty(message)) {
                this.getView().showTipNotification(message);
                return;
            }


            List<Long> allcutmember = Arrays.asList(this.getPageCache().get("allcutmember").split(",")).stream().map(x -> Long.parseLong(x)).collect(Collectors.toList());

            // checkMaxMappingField fills id2Mapping with a column for each cut member and refuses
            // the paste when the target group has no free column of the needed type.
            if (!checkMaxMappingField(allcutmember, id2Mapping, selectMemberId)) {
                this.getView().showTipNotification(ResManager.loadKDString("目标业务分组成员数据类型已达到最大值。", "NewExtSharingTree_0", "fi-bcm-formplugin"));
                return;
            }
            Map<Object, DynamicObject> odmap = BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "grouptype",
                    new QFilter("id", QCP.equals, selectMemberId).toArray());
            String grouptype = odmap.get(selectMemberId).getString("grouptype");
            // Unless the target group's grouptype is "3", each assigned column must exist in that
            // group type's data table. Group type "3" members get an empty mapping and are not
            // checked here.
            if (!"3".equals(grouptype)) {
                for (Long id : allcutmember) {
                    String fieldName = id2Mapping.get(id);
                    if (!ExtDimensionHelper.checkIsExistOfField(fieldName, grouptype)) {
                        this.getView().showTipNotification(ResManager.loadKDString("预映射字段在对应数据表中不存在。", "ExtDimEditPlugin_205", "fi-bcm-formplugin"));
                        return;
                    }
                }
            }
            // Target id, level and mapping are kept in the page cache for pasteUpdate, which runs
            // only after "paste_comfirm" returns Yes.
            this.getPageCache().put("selectedpasteId", String.valueOf(selectMemberId));
            this.getPageCache().put("selectedpastelevel", "2");
            this.getPageCache().put("id2Mapping", JSONObject.toJSONString(id2Mapping));
            this.getView().showConfirm(ResManager.loadKDString("是否确定将剪切选择的成员编码移动作为粘贴选择的成员编码的下级成员？", "ExtDimEditPlugin_73", "fi-bcm-formplugin"),
            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("paste_comfirm", this));
        }
    }

    /**
     * 预判断拓展节点粘贴后最大字段预映射.
     */
    private boolean checkMaxMappingField(List<Long> leftChoseNodes, Map<Long, String> id2Mapping, Long parentId) {
        boolean flag = true;
        // 目标成员
        QFilter qfr = new QFilter("parent", QCP.equals, parentId);
        // One query loads the target itself and its current children, and they are split by id
        // below.
        qfr.or("id", QCP.equals, parentId);
        DynamicObjectCollection rightDy = QueryServiceHelper.query("bcm_structofextend",
                "id, parent, datatype, enumitem, fieldmapped, grouptype, parent.grouptype", new QFilter[] { qfr });
        List<DynamicObject> parent = rightDy.stream().filter(x -> x.getLong("id") == parentId).collect(Collectors.toList());
        List<DynamicObject> rightChildDy = rightDy.stream().filter(x -> x.getLong("id") != parentId).collect(Collectors.toList());

        // 剪切的左成员
        QFilter qfl = new QFilter("id", QCP.in, leftChoseNodes);
        DynamicObjectCollection leftFocusDy = QueryServiceHelper.query("bcm_structofextend", "id, parent, datatype, enumitem", new QFilter[] { qfl });

        // 目标分组类型为3时不分配映射字段
        if ("3".equals(parent.get(0).getString("grouptype"))) {
            // A target of group type "3" gets no physical columns, so every cut member maps to an
            // empty string and the capacity check is skipped.
            for (DynamicObject dy : leftFocusDy) {
                id2Mapping.put(dy.getLong("id"), "");
            }
            return flag;
        }

        // 处理枚举类型的数据
        for (DynamicObject leftDy : leftFocusDy) {
            // An enum-typed member (datatype "6") takes the datatype of its enum item, changed
            // only in this in-memory row, so it is counted against the column type its values use.
            if ("6".equals(leftDy.getString("datatype"))) {
                QFilter qFilter = new QFilter("id", QCP.equals, leftDy.get("enumitem"));
                leftDy.set("datatype", QueryServiceHelper
                        .queryOne("bcm_enumitem", "datatype", new QFilter[] { qFilter }).getString("datatype"));
            }
        }

        // 校验三类字段的剩余容量
        flag = extDimDataCheck(leftFocusDy, id2Mapping, rightChildDy, parentId);

        return flag;
    }

    /**
     * 粘贴时校验字段容量并分配映射字段
     */
    private boolean extDimDataCheck(DynamicObjectCollection leftChoseNodes, Map<Long, String> id2Mapping, List<DynamicObject> rightChildDy, Long parentId) {
        // For each cut member in turn, counts the columns of its type already used in the target
        // group and assigns the first free one. It returns false as soon as one type is full.
        List<String> dataFieldArray = new ArrayList<>();
        String type = "";
        // These lists hold the columns assigned earlier in this same paste, so two cut members do
        // not get the same column.
        List<String> txts = new ArrayList<>(16), nums = new ArrayList<>(16), dates = new ArrayList<>(16);
        Map<Object, DynamicObject> odmap = BusinessDataServiceHelper.loadFromCache("bcm_structofextend", "grouptype",
                new QFilter("id", QCP.equals, parentId).toArray());
        // 获取各类字段的最大数量
        Integer numMax = 0, textMax = 0, dateMax = 0;
        // The maximum number of numeric, text and date columns depends on the target group's
        // grouptype; p1, p2 and p3 carry them in that order.
        Tuple<Integer, Integer, Integer> tuple = ExtDimensionHelper.getTypeDataByGroupType(numMax, textMax, dateMax,
                odmap.get(parentId).getString("grouptype"));
        numMax = tuple.p1;
        textMax = tuple.p2;
        dateMax = tuple.p3;

        for (DynamicObject leftDy : leftChoseNodes) {
            List<String> dataTypeEnums = new ArrayList<>(8);
            String datatype = leftDy.getString("datatype");
            // A text member competes with siblings of the TXT, DEFAULT and ENUMTP types. A
            // currency, non-currency, proportion or default member competes with those four
            // numeric types. A date member competes only with dates.
            if (datatype.equals(DataTypeEnum.TXT.getOIndex())) {
                dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.TXT.getOIndex(), DataTypeEnum.DEFAULT.getOIndex(), DataTypeEnum.ENUMTP.getOIndex()));
                dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(textPrefix, textMax);
                type = EXTFIELD_TEXT;
            } else if (datatype.equals(DataTypeEnum.CURRENCY.getOIndex())
            || datatype.equals(DataTypeEnum.UNCURRENCY.getOIndex())
            || datatype.equals(DataTypeEnum.PROPORTION.getOIndex())
            || datatype.equals(DataTypeEnum.DEFAULT.getOIndex())) {
                dataTypeEnums.addAll(Arrays.asList(DataTypeEnum.CURRENCY.getOIndex(), DataTypeEnum.UNCURRENCY.getOIndex()
                , DataTypeEnum.PROPORTION.getOIndex(), DataTypeEnum.DEFAULT.getOIndex()));
                dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(numPrefix, numMax);
                type = EXTFIELD_NUM;
            } else if (datatype.equals(DataTypeEnum.DATETP.getOIndex())) {
                dataTypeEnums.add(DataTypeEnum.DATETP.getOIndex());
                dataFieldArray = ExtDataServiceHelper.getSQLFieldArray(datePrefix, dateMax);
                type = EXTFIELD_DATE;
            }
            // Direct siblings are matched before calcEnumDatatypeAmount runs, because that call
            // removes "0" from dataTypeEnums in place.
            List<DynamicObject> results = rightChildDy.stream().filter(x -> dataTypeEnums.contains(x.getString("datatype"))).collect(Collectors.toList());
            DynamicObjectCollection dynamicObjects = this.calcEnumDatatypeAmount(parentId, dataTypeEnums);
            List<String> fieldmapped = results.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList());
            int sum = results.size();
            // 枚举的数据类型额外校验
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                sum += dynamicObjects.size();
                fieldmapped.addAll(dynamicObjects.stream().map(x -> (String) x.get("fieldmapped")).collect(Collectors.toList()));
            }
            if (EXTFIELD_TEXT.equals(type)) {
                if (txts.size() > 0) {
                    sum += txts.size();
                    fieldmapped.addAll(txts);
                }
                // Capacity is full when used plus newly assigned columns reach the maximum.
                // Example: textMax 5 with four text columns used returns false.
                if (sum >= textMax) {
                    return false;
                } else {
                    // Takes the first entry of getSQLFieldArray not yet used and maps the member
                    // to prefix plus that 1-based position. Example: with the third entry free,
                    // the member gets "textext3".
                    for (int i = 1; i <= dataFieldArray.size(); i++) {
                        if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                            id2Mapping.put(leftDy.getLong("id"), textPrefix + i);
                            txts.add(textPrefix + i);
                            break;
                        }
                    }
                }
            } else if (EXTFIELD_NUM.equals(type)) {
                if (nums.size() > 0) {
                    sum += nums.size();
                    fieldmapped.addAll(nums);
                }
                if (sum >= numMax) {
                    return false;
                } else {
                    for (int i = 1; i <= dataFieldArray.size(); i++) {
                        if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                            id2Mapping.put(leftDy.getLong("id"), numPrefix + i);
                            nums.add(numPrefix + i);
                            break;
                        }
                    }
                }
            } else {
                if (dates.size() > 0) {
                    sum += dates.size();
                    fieldmapped.addAll(dates);
                }
                if (sum >= dateMax) {
                    return false;
                } else {
                    for (int i = 1; i <= dataFieldArray.size(); i++) {
                        if (!fieldmapped.contains(dataFieldArray.get(i - 1))) {
                            id2Mapping.put(leftDy.getLong("id"), datePrefix + i);
                            dates.add(datePrefix + i);
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    protected void writePasteOpLog(DynamicObject cutMember, DynamicObject pasteMember) {
        // Writes a multi-language log line with the cut member's number and name, the PASTE label,
        // the target's number and name, and the success status.
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("粘贴",
                "DimensionDisplayList_228", "fi-bcm-formplugin", "paste");
        OPDescMultiLangEnumBridge opDes = new OPDescMultiLangEnumBridge(
                "%1$s %2$s%3$s到%4$s %5$s下级,%6$s%7$s。",
                "DimensionDisplayList_189", "fi-bcm-formplugin", OPDescMultiLangEnumBridge.genBridgeArgs(
                cutMember.getString("number"),
                cutMember.getString("name"), OpItemEnum.PASTE.getName(),
                pasteMember.getString("number"),
                pasteMember.getString("name"), OpItemEnum.PASTE.getName(), ResultStatusEnum.SUCCESS.getName()));
        writeMultiLangLog(opName,opDes);
    }

    /**
     * 拓展维成员编辑-粘贴入物理表更新方法
     */
    private void pasteUpdate() {
        // Reads the cut ids and the column mapping that memberCutAndPaste stored before the
        // confirm.
        String[] pk = this.getPageCache().get("allcutmember").split(",");
        Map<Long, String> id2Mapping = (Map) JSONObject.parse(this.getPageCache().get("id2Mapping"));

        Long[] pks = LongUtil.toLongList(Arrays.asList(pk)).toArray(new Long[pk.length]);
        long pasteId = LongUtil.toLong(this.getPageCache().get("selectedpasteId"));

        // The first cut member stands for all of them, since all share one parent; its parent and
        // its model and dimension numbers are used below.
        DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(pk[0], "bcm_structofextend");
        DynamicObject pasteDyTree = BusinessDataServiceHelper.loadSingle(pasteId, ("bcm_structofextend"));
        // The old parent's leaf flag is recalculated with the cut members left out and saved at
        // once, outside the transaction below.
        DynamicObject oldParent = updateNoChildTree(dyTree.getString("parent.id"), pks);

        if (oldParent == null) {
            return;
        }
        // Moved members are placed after the target's current children. Example: a highest child
        // dseq of 4 gives dseq 5, and three moved members get 6, 7 and 8.
        int dseq = MemberServiceHelper.getMaxSeqByParent("bcm_structofextend", pasteDyTree.getLong("model.id"), pasteId) + 1;
        String longnumber = pasteDyTree.getString("longnumber");
        dyTree.set("dseq", dseq + 1);
        DynamicObject[] treeDataEntities = new DynamicObject[pks.length + 1];

        assemTreeDataEntities(pks, dyTree, treeDataEntities, this.getPageCache().get("selectedpasteId"), dseq, longnumber, id2Mapping);
        this.getPageCache().remove("id2Mapping");

        //更新目标的是否叶子节点
        pasteDyTree.set("isleaf", 0);
        treeDataEntities[pks.length] = pasteDyTree;
        // Slots of treeDataEntities stay null when fewer rows load than ids were cut; they are
        // dropped before saving.
        Predicate<DynamicObject> notNull = a -> a != null;
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject treeDataEntity : treeDataEntities) {
            if (notNull.test(treeDataEntity)) {
                list.add(treeDataEntity);
            }
        }
        // Moved rows and target are saved in one named transaction. The template dispense cache
        // and the dimension member cache of the model are then cleared, so other pages read the
        // new parent.
        try (TXHandle txhand = TX.required("bcm_memberPaste")) {
            try {
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
                AppCacheServiceHelper.removeTemplateDispenseCache(MemberReader.findModelNumberById(modelId));
                MQMessagePublisherServiceHelper.publishClearDimMemberCache(dyTree.getString("model.number"), dyTree.getString("dimension.number"));
            }catch(Exception e){
                txhand.markRollback();
                throw e;
            }

        }
    }

    /**
     * 不存在子节点的树修改状态
     */
    private DynamicObject updateNoChildTree(String parentId, Long[] pks) {
        // Loads the old parent's remaining children with the cut ids left out: any left keeps
        // isleaf 0, none sets it to 1. The model id comes from the model field.
        DynamicObject[] collection = BusinessDataServiceHelper.load("bcm_structofextend", "id",
                new QFilter[]{new QFilter("model", QCP.equals, LongUtil.toLong(UserSelectUtil.getF7SelectId(this.getView(), MODEL_KEY))),
                        new QFilter("parent", QCP.equals, LongUtil.toLong(parentId)),
                        new QFilter("id", QCP.not_in, Arrays.stream(pks).map(x -> LongUtil.toLong(x)).collect(Collectors.toSet()))
                });
        DynamicObject parentTree = BusinessDataServiceHelper.loadSingle(parentId, "bcm_structofextend");

        if (collection != null && collection.length > 0) {
            parentTree.set("isleaf", 0);
        } else {
            parentTree.set("isleaf", 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{parentTree});
        return parentTree;
    }

    private void assemTreeDataEntities(Long[] pks, DynamicObject dyTree, DynamicObject[] treeDataEntities, String parentId, int dseq, String longnumber, Map<Long, String> id2Mapping) {
        // The cut members are loaded again and given the target's long number plus "!" plus their
        // own number, level 3, the new parent and their mapped column.
        DynamicObject[] dys = BusinessDataServiceHelper.load(pks, dyTree.getDynamicObjectType());
        for (int i = 0; i < dys.length; i++) {
            DynamicObject dysubTree = dys[i];
            dysubTree.set("longnumber", longnumber + '!' + dysubTree.getString("number"));
            dysubTree.set("level", 3);
            dysubTree.set("parent", parentId);
            dysubTree.set("fieldmapped", id2Mapping.get(dysubTree.getLong("id")));
            dysubTree.set("dseq", dseq + i + 1);
            assemSysField(dysubTree);
            // A slot is filled only while it is empty, so an entity already placed in the array is
            // kept.
            if(treeDataEntities[i] == null) {
                treeDataEntities[i] = dysubTree;
            }
        }
    }

    protected void assemSysField(DynamicObject dyTree){
        // Stamps the current user and server time as the last modifier and modification time.
        dyTree.set("modifier",RequestContext.get().getCurrUserId());//修改人
        dyTree.set("modifytime", TimeServiceHelper.now());//修改时间
    }

    /**
     * 计算枚举类型的数据类型的数量.
     */
    private DynamicObjectCollection calcEnumDatatypeAmount(Long parentId, List<String> dataTypeEnums) {
        // Removes "0" from the caller's list in place, then counts the target's enum-typed
        // children, datatype "6", whose enum item datatype is in the list. Their mapped columns
        // are returned.
        if (dataTypeEnums.contains("0"))
            dataTypeEnums.remove("0");
        QFilter qf = new QFilter("parent", QCP.equals, parentId);
        qf.and(new QFilter("datatype", QCP.equals, "6"));
        qf.and(new QFilter("enumitem.datatype", QCP.in, dataTypeEnums));
        return QueryServiceHelper.query("bcm_structofextend", "fieldmapped", qf.toArray());
    }

    private void barexportcc(){
        // Exports members of the extension dimension; the cached dimension id is passed as the
        // focus node.
        this. exportData("bcm_structofextend", this.getPageCache().get(EXT_DIM_ID));
    }

    private void exportData(String entityName, String focusNodeId) {
        String entityNameImp = "bcm_extmemberimp";
        List<Long> selectTreeNode = this.getSelectTreeNodeID();
        int size = selectTreeNode.size();
        long modelId = getModelId();
        // Export needs an import template for bcm_extmemberimp whose template type is IMPT or
        // empty; the first key found is used.
        QFBuilder qb = new QFBuilder("bizobject.number", QCP.equals, entityNameImp);
        qb.add(new QFilter("templatetype", QCP.equals, "IMPT").or(new QFilter("templatetype", QCP.is_null, null)));
        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("export", "bos_importtemplate", qb.toArray(), "", -1);
        if (pkIds.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先预制导入模板。", "DimensionDisplayList_36", "fi-bcm-formplugin"));
            return;
        }
        try {
            FormView formView = (FormView) this.getView();
            String routeAppId = formView.getFormShowParameter().getServiceAppId();
            Map<String, Object> outputParams = new HashMap<>();
            outputParams.put("modelId", modelId);
            outputParams.put("userDimId", focusNodeId);
            // Selected member ids are passed only when rows are selected; otherwise the strategy
            // gets no selectData.
            if (size > 0) {
                outputParams.put("selectData", selectTreeNode);
            }
            ExportExecuteStrategyContext exportExecuteStrategyContext = new ExportExecuteStrategyContext();
            exportExecuteStrategyContext.setExport(new ExtendsPropertyExportStrategy());
            String url = exportExecuteStrategyContext.export(routeAppId, (Long) pkIds.get(0), entityNameImp, entityName, outputParams);
            // An empty URL from the export strategy downloads nothing.
            if (StringUtils.isNotEmpty(url)) {
                this.downloadFile(url, "bcm_dimensionmanager", "1G2FW/G3YIL8");
            }
            // An operation log is written only when rows were selected.
            if (selectTreeNode.size() > 0) {
                OperationLogUtil.writeOperationLog(this.getView(), ResManager.loadKDString("导出", "DimensionDisplayList_38", "fi-bcm-formplugin"),
                ResManager.loadKDString("导出成功", "DimensionDisplayList_39", "fi-bcm-formplugin"), this.getModelId());
            }
        } catch (IOException e) {
            throw new KDBizException(e, new ErrorCode("", e.getMessage()));
        }

    }

    private List<Long> getSelectTreeNodeID() {
        // Reads the selection of the member list, not of the tree, as longs.
        List<Long> dynamicIds = new ArrayList<>(16);
        BillList billlistap = this.getControl(BILL_LIST_MEMBER);
        ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object o : primaryKeyValues) {
            dynamicIds.add(LongUtil.toLong(o));
        }
        return dynamicIds;
    }

    private void barimportcc() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_batch_bos_importstart");
        Map<String, Object> parameter = new HashMap<>();
        List<Object> plugins = new ArrayList<>();
        // Describes the batch import plugin that the import form loads for extension members, and
        // passes the model id in the same map.
        Map<String, Object> plugin = new LinkedHashMap<>();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", "kd.fi.bcm.formplugin.dimension.batchimp.ExtEntityDimensionBatchImport");
        plugin.put("Enabled", true);
        plugin.put("rowKey", null);
        plugin.put("modelid", this.getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        showParameter.setCustomParams(parameter);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.getPageCache().get(EXT_DIM_ID), "bcm_dimension_ext");
        if (dynamicObject != null) {
            showParameter.setCustomParam("ListName", dynamicObject.getLocaleString("name").getLocaleValue());
        }

        showParameter.setCustomParam("BillFormId", "bcm_extmemberimp");
        showParameter.setCustomParam("ServiceAppId", this.getBizAppId());
        showParameter.setCustomParam("modelid", this.getModelId());
        // Long.parseLong here needs the cached extension dimension id to be set and numeric.
        showParameter.setCustomParam("dimensionId", Long.parseLong(this.getPageCache().get(EXT_DIM_ID)));
        showParameter.setCustomParam("reporttype", ApplicationTypeEnum.getApplication(this.getBizAppId()).getOIndex());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("isfileimport", "1");
        showParameter.setCloseCallBack(new CloseCallBack(this, "isfileimport"));
        this.getView().showForm(showParameter);
    }

    private void definedproperty(){
        String dimensionID = this.getPageCache().get(EXT_DIM_ID);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
        // Opens nothing unless exactly one bcm_dimension_ext row matches the cached id.
        if (dcs == null || dcs.size() != 1) {
            return;
        }
        String dimensionName = dcs.get(0).getString("name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_definedpropertyedit");
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("dimensionID", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(String.format(ResManager.loadKDString("自定义属性-%s", "DimensionDisplayList_42", "fi-bcm-formplugin"), dimensionName));
        this.getView().showForm(showParameter);
    }

    private void enumEvent() {
        String dimensionID = this.getPageCache().get(EXT_DIM_ID);
        String modelid = this.getPageCache().get("KEY_MODEL_ID");
        String selectFields = "name,number";
        QFilter fdimenId = new QFilter("id", "=", LongUtil.toLong(dimensionID));
        QFilter[] filters = { fdimenId };
        DynamicObjectCollection dcs2 = QueryServiceHelper.query("bcm_dimension_ext", selectFields, filters);
        // Like definedproperty, this needs exactly one dimension row; it opens the enum editor
        // that is shown when isOpenNewEnum is false.
        if (dcs2 == null || dcs2.size() != 1) {
            return;
        }
        String dimensionName = dcs2.get(0).getString("name");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_enumedit");
        showParameter.setCustomParam("dimensionName", dimensionName);
        showParameter.setCustomParam("dimensionID", dimensionID);
        showParameter.setCustomParam("KEY_MODEL_ID", modelid);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(String.format(ResManager.loadKDString("枚举-%s", "DimensionDisplayList_55", "fi-bcm-formplugin"), dimensionName));
        this.getView().showForm(showParameter);
    }

    protected void newEnum() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_enum_manager");
        // The page id is fixed for this view, so opening enum settings again uses the same tab.
        showParameter.setPageId(this.getView().getPageId() + "bcm_enum_manager");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCaption(ResManager.loadKDString("枚举设置", "EnumList_31", "fi-bcm-formplugin"));
        this.getView().showForm(showParameter);
    }

    private boolean checkDeleteStatus(ListSelectedRowCollection selectedRows){
        //判断拓展模型是否已有数据
        List<String> selectRowNums = selectedRows.stream().map(o -> o.getNumber()).collect(Collectors.toList());

        List<Long> selectRowIds = selectedRows.stream().map(o -> (Long)o.getPrimaryKeyValue()).collect(Collectors.toList());

        // Deletion is allowed only when the selected models have no data, no investment extension
        // data and no use, all found by model number or id.
        boolean extModelExistData = ExtDataServiceHelper.isExtModelExistData(MemberReader.findModelSNumberById(getModelId()), selectRowNums);
        boolean isExistDataOfInvestExtModel = ExtDataServiceHelper.isExistDataOfInvestExtModel(MemberReader.findModelSNumberById(getModelId()), selectRowNums);
        //判断拓展模型是否被引用

        Boolean extModelUsed = ExtDataServiceHelper.isExtModelUsed(getModelId(), selectRowIds);
        if(!extModelExistData && !isExistDataOfInvestExtModel && !extModelUsed){
            return true;
        }
        return false;
    }

    private void deleteRecord() {
        try(TXHandle tx = TX.required()) {
            try {
                BillList billlist = this.getControl(BILL_LIST_MODEL);
                ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
                // The rows selected when the confirm closes are deleted; the selection is read
                // again here, not carried over from itemClick.
                List<Object> pks = selectedRows.stream().map(o ->
                        o.getPrimaryKeyValue()).collect(Collectors.toList());
                StringBuilder sb = new StringBuilder();
                selectedRows.stream().forEach(o ->
                        sb.append(o.getName()).append('（').append(o.getNumber()).append('）').append('、'));

                DynamicObject extmodel = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
                // Deletes the models and then their field and dimension rows, all keyed by
                // extmodelid, in one transaction that rolls back on any exception.
                DeleteServiceHelper.delete(extmodel.getDynamicObjectType(), pks.toArray());
                QFBuilder qb = new QFBuilder("extmodelid", QCP.in, pks);
                DeleteServiceHelper.delete("bcm_extmodelfield", qb.toArray());
                DeleteServiceHelper.delete("bcm_extmodeldim", qb.toArray());
                this.billListModelRefresh();

                // Removes the last "、" from the name list. Example: rows A/a and B/b give
                // "A（a）、B（b）".
                sb.deleteCharAt(sb.lastIndexOf("、"));
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("删除拓展数据模型", "ExtendsModelListPlugin_13", "fi-bcm-formplugin", "deleteExtModel");
                writeOperationLog(opName, sb.toString());
                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ExtendsModelListPlugin_11","fi-bcm-formplugin"));
            }catch(Exception e) {
                 tx.markRollback();
                 throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * "1" enables and "0" disables the selected extension data models.
     */
    private void updateStatus(String enable){
        BillList billlist = this.getControl(BILL_LIST_MODEL);
        ListSelectedRowCollection selectedRows = billlist.getSelectedRows();
        List<String> pks = selectedRows.stream().map(o -> o.getPrimaryKeyValue().toString()).collect(Collectors.toList());
        if (org.apache.commons.collections.CollectionUtils.isEmpty(pks)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。", "DimensionDisplayList_30","fi-bcm-formplugin"));
            return;
        }
        // 判断是否已经设成此状态
        QFilter qf = new QFilter("id", QCP.in, LongUtil.toLongList(pks));
        DynamicObjectCollection models = QueryServiceHelper.query("bcm_extendsmodel", "id, number, name, enable", qf.toArray());
        StringBuilder sb = new StringBuilder();
        for (DynamicObject model : models) {
            // If any selected model already has the target state, the whole batch is refused and
            // those models are listed by number and name.
            if (enable.equals(model.get("enable"))) {
                sb.append(model.get("number")).append(" ").append(model.get("name")).append(" ");
            }
        }
        if (sb.length() > 0) {
            if ("1".equals(enable)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("拓展模型“%s”已启用，无需重复操作。", "ExtendsModelListPlugin_7", "fi-bcm-formplugin"), sb.toString()));
            } else if ("0".equals(enable)) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("拓展模型“%s”已禁用，无需重复操作。", "ExtendsModelListPlugin_8", "fi-bcm-formplugin"), sb.toString()));
            }
            return;
        }
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_extendsmodel");
        DynamicObject[] object = BusinessDataServiceHelper.load(ConvertUtil.convertListToLong(pks).toArray(), dy.getDynamicObjectType());
        for (DynamicObject dynamicObject : object) {
            dynamicObject.set("enable", enable);
        }
        // Saves the new state for all selected models, then writes one enable or disable log per
        // model.
        SaveServiceHelper.update(object);
        for (DynamicObject dynamicObject : object) {
            String number = dynamicObject.getString("number");
            String name = dynamicObject.getString("name");
            if ("1".equals(enable)) {
                writeOperationLog(
                    OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ENABLE.getMultiLangEnumBridge(), "Enable"),
                    number, name, LogConstant.getOperationStatusSuccess());
            } else if ("0".equals(enable)) {
                writeOperationLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.DISABLE.getMultiLangEnumBridge(), "Disable"),
                        number, name, LogConstant.getOperationStatusSuccess());
            }
        }
        if ("1".equals(enable)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "ExtendsModelListPlugin_4","fi-bcm-formplugin"));
        } else if ("0".equals(enable)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "ExtendsModelListPlugin_5","fi-bcm-formplugin"));
        }
        this.billListModelRefresh();
    }
    private void openImportFormPage(){
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bcm_extendsmodelimport");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // The "import" callback opens the import result form when the import form returns data.
        CloseCallBack closeCallBack = new CloseCallBack(this, "import");
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    /**
     * 导出功能.
     */
    private void exportModelData(ListSelectedRowCollection selectedRows) {
        List<String> selectRowNums = selectedRows.stream().map(o -> o.getNumber()).collect(Collectors.toList());
        JSONArray json = ExportExtModelServiceHelper.getModel(selectRowNums, getModelId());
        // Pretty-prints the JSON and writes null values, so empty model properties are kept in the
        // file.
        String pretty = JSON.toJSONString(json, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        //上传并下载json文件
        String url = ExportExtModelServiceHelper.downloadJsonFile(pretty);
        this.downloadFile(url, "bcm_dimensionmanager", "2FB5=5G8ZPPY");
    }

    /**
     * 打开拓展模型数据外转维度映射界面
     */
    private void extendsDataDump() {
        BillList billList = this.getControl(BILL_LIST_MODEL);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未选择拓展数据模型。","ExtendsModelListPlugin_14","fi-bcm-formplugin"));
            return;
        }
        // The whole selected row collection is passed to the mapping form as the extModelList
        // parameter.
        ListSelectedRowCollection billListSelectedRowCollection = selectedRows.getBillListSelectedRowCollection();
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("bcm_extdatadump");
        param.setCustomParam("model",getModelId());
        param.setCustomParam("extModelList", billListSelectedRowCollection);
        this.getView().showForm(param);
    }

    private void downAndUpMember(String key){

        List<Long> selectMemIds = this.getSelectMembers();
        // A move needs exactly one selected member that exists in the model's member cache and is
        // not the level-1 root.
        if (selectMemIds == null ||selectMemIds.size() <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择行。","DimensionDisplayList_30","fi-bcm-formplugin"));
            return;
        }
        if(selectMemIds.size() > 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择单行。", "ExtDimEditPlugin_62", "fi-bcm-formplugin"));
            return;
        }
        Long clickId = selectMemIds.get(0);
        IDNumberTreeNode member = MemberReader.findMemberById(getModelId(),"bcm_structofextend", clickId);
        if(member == IDNumberTreeNode.NotFoundTreeNode){
            this.getView().showTipNotification(ResManager.loadKDString("选择的成员不存在，请联系管理员。","ExtDimDisplayList_0","fi-bcm-formplugin"));
            return;
        }
        if ( 1 == member.getLevel()){
            this.getView().showTipNotification(ResManager.loadKDString("根成员不允许移动。","ExtDimDisplayList_1","fi-bcm-formplugin"));
            return;
        }
        IDNumberTreeNode leftTreeMem = MemberReader.findMemberById(getModelId(),"bcm_structofextend", Long.valueOf(this.getPageCache().get(EXT_TREE_CLICK_CACHE)));
        // A group clicked in the tree lists that group first, ahead of its fields, so moving the
        // group itself there is refused with a first-row or last-row tip.
        if( 2 == leftTreeMem.getLevel() && 2 == member.getLevel()) {
            if("baritemup".equals(key)){
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。","DimensionDisplayList_137","fi-bcm-formplugin"));
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。","DimensionDisplayList_139","fi-bcm-formplugin"));
            }
            return;
        }

        if("baritemup".equals(key)){
            this.moveUpMember(clickId);
        } else if("baritemdowm".equals(key)) {
            this.moveDownMember(clickId);
        }
        // 刷新拓展树并选中移动后的行
        this.refreshExtDimTreeView();
        ListSelectedRowCollection billlistap = ((BillList) this.getControl("billlistapmember")).getCurrentListAllRowCollection();
        List<Long> ids = new ArrayList<>();
        for (ListSelectedRow obj : billlistap) {
            ids.add((Long) obj.getPrimaryKeyValue());
        }
        int fo = ids.indexOf(clickId);
        fo =  "baritemup".equals(key)?  fo-1 : fo+1;
        BillList billList = (BillList)this.getControl("billlistapmember");
        billList.selectRows(fo,true);

        // 清除成员缓存
        String modelNumber = MemberReader.findModelNumberById(getModelId());
        // Drops every common cache entry whose key starts with the model number, so readers see
        // the new order.
        CacheGenFactory.getCommonCache().invalidateStartsWithKey(modelNumber);
    }

    private void moveUpMember(long id) {
        DynamicObject dyTree = BusinessDataServiceHelper.newDynamicObject("bcm_structofextend");
        dyTree = BusinessDataReader.loadSingle(id, EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
        // A dseq of 0 counts as already first.
        int seq = dyTree.getInt("dseq");
        if (seq == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin"));
            return;
        }

        QFilter qf1 = new QFilter("dseq", QCP.less_than, dyTree.getInt("dseq"));
        String parentId = queryParentId(String.valueOf(id), "bcm_structofextend");
        QFilter filter = new QFilter("parent", QCP.equals, LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[] { qf1, filter };
        // 按照dseq降序
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_structofextend", "id,dseq", filters, "dseq desc", 1);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int selectseq = dyTree.getInt("dseq");
            int movedseq = dyTree2 != null ? dyTree2.getInt("dseq") : 0;
            if (dyTree2 != null) {
                dyTree2.set("dseq", selectseq);
            }
            dyTree.set("dseq", movedseq);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] { dyTree, dyTree2 });
            SaveDimMemberHelper.saveSingleMemberOperateLog("bcm_structofextend", id, getUserId(), DimMemberOperateTypeEnum.UP);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次第一行。", "DimensionDisplayList_137", "fi-bcm-formplugin"));
        }
    }

    protected String queryParentId(String id, String entityId) {
        String parent = "";
        String selectFields = "parent";
        QFilter filter = new QFilter("id", QCP.equals, LongUtil.toLong(id));
        QFilter[] filters = new QFilter[] { filter };
        // Returns the parent id as a string, or an empty string unless exactly one row matches.
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityId, selectFields, filters, "");
        if (dcs != null && dcs.size() == 1) {
            return ((DynamicObject) dcs.get(0)).getString("parent");
        }
        return parent;
    }

    private void moveDownMember(long id) {
        String entityName = "bcm_structofextend";
        DynamicObject dyTree = BusinessDataServiceHelper.loadSingle(id, entityName);
        int seq = dyTree.getInt("dseq");
        // Compares dseq against the highest sibling dseq plus one.
        int maxseq = MemberServiceHelper.getMaxSeqByParent(entityName, dyTree.getLong("model.id"),dyTree.getLong("parent.id")) + 1 ;
        if (seq == maxseq) {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin"));
            return;
        }
        QFilter qf1 = new QFilter("dseq", QCP.large_than, dyTree.getInt("dseq"));
        String parentId =  queryParentId(String.valueOf(id), entityName);
        QFilter filter = new QFilter("parent", QCP.equals, LongUtil.toLong(parentId));
        QFilter[] filters = new QFilter[] { filter, qf1 };
        // 按照dseq升序，取后一条记录
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(), entityName, "id,dseq", filters, "dseq", 1);
        if (dcs != null && dcs.size() > 0) {
            DynamicObject dyTree2 = BusinessDataReader.loadSingle(dcs.get(0).get("id"), EntityMetadataCache.getDataEntityType(dyTree.getDynamicObjectType().getName()));
            int selectseq = dyTree.getInt("dseq");
            int movedseq = dyTree2.getInt("dseq");
            dyTree2.set("dseq", selectseq);
            dyTree.set("dseq", movedseq);
            SaveServiceHelper.save(dyTree.getDataEntityType(), new Object[] { dyTree, dyTree2 });
            SaveDimMemberHelper.saveSingleMemberOperateLog("bcm_structofextend", id, getUserId(), DimMemberOperateTypeEnum.DOWN);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("当前行已经是该层次最后一行。", "DimensionDisplayList_139", "fi-bcm-formplugin"));
            return;
        }
    }

    private void refreshExtDimTreeView() {
        TreeView tree = this.getControl(TREE_VIEW_AP);
        QFilter qFilter = new QFilter("id", QCP.equals, Long.valueOf(this.getPageCache().get(EXT_TREE_CLICK_CACHE)));
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bcm_structofextend", "level", new QFilter[] {qFilter});
        // Clicks the cached node again with an empty parent for the root and "root" for a group,
        // the same way billListMemRefresh tells the two apart.
        if(1 == dynamicObject.getInt("level")) {
            tree.treeNodeClick("", this.getPageCache().get(EXT_TREE_CLICK_CACHE));
        } else {
            tree.treeNodeClick("root", this.getPageCache().get(EXT_TREE_CLICK_CACHE));
        }
    }

    private void showExtendsForm() {
        // Opens a modal form in add-new status to create the model's extension dimension. Its
        // BTN_REFRESH callback caches the new id and shows the toolbar.
        FormShowParameter param = new FormShowParameter();
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCaption(ResManager.loadKDString("拓展维度-新增", "ExtDimEditPlugin_181", "fi-bcm-formplugin"));
        param.setFormId("bcm_extdimedit");
        param.setCustomParam("model", this.getModelId());
        CloseCallBack closeCallBack = new CloseCallBack(this, BTN_REFRESH);
        param.setCloseCallBack(closeCallBack);
        this.getView().showForm(param);

    }
}
