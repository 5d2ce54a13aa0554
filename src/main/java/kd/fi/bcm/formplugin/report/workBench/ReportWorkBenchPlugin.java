/*
 * Drives a report workbench form with three parts: a left organization tree, a filter bar of
 * member pickers (model, consolidation scheme, scenario, year, period, currency, template catalog,
 * report status) and a tab area holding one report per template for the selected organization.
 * Filter changes and tree clicks go through propertyChanged or treeNodeClick into batchRefreshTab.
 * That path first asks about tabs with unsaved edits, then rebuilds a ReportPostmanByEntity from
 * the filters to refill the tabs. Toolbar items open selection dialogs whose close callbacks run
 * batch save, versioning, data collection, checks, status changes, deletion or merge, and then
 * re-sync tab report ids and status tabs. State shared between requests lives in the page cache:
 * selected org id, the list of selected orgs, the serialized org tree, a snapshot of the last
 * filters, the pending change key and the permission map.
 */
package kd.fi.bcm.formplugin.report.workBench;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxLink;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.model.MergeData;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeStatusService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.model.excel.ApiResponseModel;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.BcmDLockUtil;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.convert.ReportConvertParam;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.chkcheck.CHKReportType;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.report.WorkBenchButtonEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.BCMBaseFunction;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.checkupchk.util.ChkReportJump2CellUtil;
import kd.fi.bcm.formplugin.cslscheme.CslSchemeUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.report.csl.CslReportProcessPlugin;
import kd.fi.bcm.formplugin.report.merge.ReportMergeTaskHelper;
import kd.fi.bcm.formplugin.report.multi.ModelDataProvider;
import kd.fi.bcm.formplugin.report.multi.ReportTabInfo;
import kd.fi.bcm.formplugin.report.multi.ReportTabManager;
import kd.fi.bcm.formplugin.report.multi.SwitchUnRefreshReportPlugin;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.report.reportversion.ReportVersionDataHandle;
import kd.fi.bcm.formplugin.report.util.DataCollectUtil;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.report.workBench.util.ReportWorkBenchUtil;
import kd.fi.bcm.formplugin.util.FormShowParameterUtil;
import kd.fi.bcm.formplugin.util.SearchUtil;
import kd.fi.bcm.formplugin.util.ShowOperationMsgUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/*
 * 报表工作台管理
 *
 */
public class ReportWorkBenchPlugin extends SwitchUnRefreshReportPlugin implements TreeNodeClickListener, TabSelectListener, BCMBaseFunction {


    /**
     * Keys of the label controls for the current organization name, the merge flow status text and
     * the parent organization name. updateLabelByKey and updateMergeFlowStatus write the text
     * shown in them.
     */
    private final static String CURRENTORG = "currentorg";
    private final static String MERGESTATUS = "mergestatus";
    private final static String PARENTORG = "parentorg";
    /**
     * Keys of the search button, the organization search box, the previous and next search-hit
     * buttons and the organization tree. The tree key also serves as the page-cache key under
     * which refreshOrgTree stores the tree serialized to JSON; fallBackChange reads it back.
     */
    private final static String VECTORAP = "vectorap";
    private final static String ENTITYSEARCHAP = "entitysearchap";
    private final static String SEARCHBEFORE = "searchbefore";
    private final static String SEARCHNEXT = "searchnext";
    private final static String TREEVIEW_ENTITY = "treeview_entity";
    /**
     * Single-member pickers that initialize restricts to leaf members and that loadF7ByUserSelect
     * restores from the saved user selection. propertyChanged copies this list before adding
     * cslscheme, so the shared static list is not extended by propertyChangedModelUse.
     */
    private final static List<String> dimKeys = Lists.newArrayList("scenario", "year", "period", "currency");
    /**
     * Filters whose labels refreshLable fills on form creation. The entity entry goes to the
     * organization branch of updateLabelByKey, which writes both the current and the parent
     * organization labels.
     */
    private final static List<String> allFilters = Lists.newArrayList("model", "cslscheme", "scenario", "year", "period", "currency", "templatecatalog", "entity");
    /**
     * Page-cache key holding the selected organization id as text. getOrg parses it and returns 0
     * when it is absent or cannot be parsed. cacheSelectOrg and refreshOrgTree write it;
     * refreshOrgTree clears it when the tree ends up empty.
     */
    private final static String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
    /**
     * Page-cache key of a serialized list of organization ids selected in this session, most
     * recent last. expandAllSelected opens the tree path to each entry after the tree is rebuilt.
     */
    private final static String SELECTORGS = "selectorgs";
    /**
     * Model field of the report status filter. The same text is stored as the pending change key,
     * so that showF7Form and fallBackChange know the status filter triggered the unsaved-tab
     * prompt.
     */
    private final static String REPORT_STATUS = "reportstatus";
    /**
     * Page-cache key of the organization TreeModel. updateLabelByKey loads it to find the name and
     * parent name of the selected organization.
     */
    private final static String CACHE_TREEORG = "cache_treeentity";
    /**
     * Page-cache key of the template id of the tab that was current when the refresh button ran.
     * contructReportTab and activeFirstTab use it to select that template again after the rebuild.
     */
    private final static String LAST_SELECT_TEMPLATE = "lastselecttemp";
    /**
     * Page-cache key of the serialized WorkBenchContext taken when the postman was last built.
     * fallBackChange restores the previous organization or report status from it.
     */
    private final static String PAGECACHE_OLDVALUE = "oldvaluecache";
    /**
     * Page-cache key naming the filter whose change is waiting on the unsaved-tab confirmation,
     * such as entity or reportstatus.
     */
    private final static String PAGECACHE_CHANGEVALUEKEY = "changevaluekey";
    /**
     * Postman built from the current filters. getReportPostman reuses it for later calls until
     * batchRefreshTab or showF7Form sets it back to null.
     */
    private ReportPostmanByEntity postman;
    /**
     * Number of the template that was active before an organization switch. After the tabs
     * rebuild, it is used to select the tab with the same template for the new organization.
     */
    private String currentSelectTempNum;
    /**
     * Registers scenario, year, period and currency as single-member pickers limited to leaf
     * members, after the parent initialization.
     */
    @Override
    public void initialize() {
        super.initialize();
        //初始化F7
        Map<String, SingleF7TypeEnum> map = new HashMap();
        asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }


    /**
     * Wires the organization tree click, the search and vector buttons, the toolbar, the search
     * box and the pre-select hooks of the pickers. The model picker control is null-checked, while
     * the cslscheme and templatecatalog controls are cast and used directly.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView orgTreeView = (TreeView) getControl(TREEVIEW_ENTITY);
        orgTreeView.addTreeNodeClickListener(this);
        addClickListeners(SEARCHBEFORE, SEARCHNEXT, VECTORAP);
        addItemClickListeners("toolbarap");
        Search sl = (Search) getControl(ENTITYSEARCHAP);
        sl.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent searchEnterEvent) {
                // A non-empty query is lower-cased with the English locale and trimmed before
                // SearchUtil searches the tree. An empty query clears the cached result list, so
                // the previous and next buttons have no stale hits, and shows a tip asking for
                // input.
                if (searchEnterEvent.getText() != null && !"".equals(searchEnterEvent.getText())) {
                    SearchUtil.searchMember(searchEnterEvent.getText().toLowerCase(Locale.ENGLISH).trim(), getView(), getPageCache(), orgTreeView, TREEVIEW_ENTITY);

                } else {
                    getPageCache().put("resultlist", null);
                    getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
                }
            }
        });

        BasedataEdit edit = (BasedataEdit) getView().getControl("cslscheme");
        edit.addBeforeF7SelectListener(this);
        BasedataEdit temcatalogEdit = (BasedataEdit) getView().getControl("templatecatalog");
        temcatalogEdit.addBeforeF7SelectListener(this);
        BasedataEdit basedataEdit = (BasedataEdit) getControl("model");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }


    /**
     * Remembers the key of the last active status tab through the controller, so it can be
     * restored when the status tabs are drawn again.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        super.tabSelected(evt);
        //切换状态下的tab
        new ReportStatusTabsController(this).cacheLastActiveTab(evt.getTabKey());
    }


    /**
     * Passes the current model, scheme, selected organization and that organization's member
     * permission to every report page opened in a tab. The page id is produced and cached by
     * getPageIdAndCache with the workbench source key, so the opened page can be matched to this
     * workbench.
     */
    @Override
    protected void addCustomParam(FormShowParameter formShowParameter) {
        //打开报表传参
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("cslscheme", getMemId("cslscheme"));
        formShowParameter.setCustomParam("isselectentitytab", true);
        formShowParameter.setCustomParam("model_number", MemberReader.findModelNumberById(getModelId()));
        formShowParameter.setCustomParam("processtype", "rpt");
        formShowParameter.setCustomParam("menutype", "report");
        formShowParameter.setCustomParam("orgpermvalue", ChkReportJump2CellUtil.getOrgMemberPerm(getView(), this.getOrg()).toString());
        formShowParameter.setCustomParam("mutexisolation", "bcm_report_workbenchback");
        formShowParameter.setCustomParam("ruleentity", this.getOrg().toString());
        String pageId = getPageIdAndCache(getPageCache(), getReportFrom(), true);
        formShowParameter.setPageId(pageId);
    }


    /**
     * Key of the custom control that hosts the status tabs. customEvent and every
     * ReportStatusTabsController call in this class route through this key.
     */
    protected String getTabControlKey() {
        return "customcontrolap";
    }



    /**
     * Turns every open tab with unsaved edits into a clickable link and shows one YesNo
     * confirmation for all of them, then returns true so the caller abandons its change. The
     * triggering key is cached first, because the answer later reaches showF7Form or
     * fallBackChange, which read it back. Placeholders are numbered in link order: two dirty tabs
     * give "#{0} #{1} " followed by the message. With no tabs, or with no dirty tab, it returns
     * false.
     */
    private boolean batchCheckTabs(String key) {
        List<ReportTabInfo> tabs = getReportTabInfoManager().getTabs();
        if (CollectionUtils.isNotEmpty(tabs)) {
            List<MessageBoxLink> msgLinkList = new ArrayList<>(16);
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for (ReportTabInfo tabInfo : tabs) {
                if (checkTabIsChange(tabInfo)) {
                    MessageBoxLink msgLink = new MessageBoxLink();
                    msgLink.setText(tabInfo.getTabName());
                    msgLink.setValue(tabInfo.getTabKey());
                    msgLinkList.add(msgLink);
                    sb.append("#{").append(i++).append("} ");
                }
            }
            //只弹一次
            if (CollectionUtils.isNotEmpty(msgLinkList)) {
                getPageCache().put(PAGECACHE_CHANGEVALUEKEY, key);
                sb.append(ResManager.loadKDString("等报表已修改未保存，超链接可跳转至对应报表。是否直接关闭？", "SwitchUnRefreshReportPlugin_1", "fi-bcm-formplugin"));
                getView().showConfirm(sb.toString(), msgLinkList, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("valuechange_jumpPage", this));
                return true;
            }
        }
        return false;
    }

    /**
     * When the refresh button set the fromrefresh flag, leaving the main page rebuilds the tab
     * area and clears the flag. Otherwise the workbench view closes.
     */
    @Override
    protected void quitMainPage() {
        if(getPageCache().get("fromrefresh")!=null){
            refreshReportFlex();
            getPageCache().remove("fromrefresh");
            return;
        }
        getView().close();
    }

    /**
     * For the unsaved-tab prompt, a clicked link carries a tab key: that report is selected and
     * the filter change is reverted. Yes closes every tab and then applies the pending change
     * through showF7Form; No reverts the change. For the conversion prompt, Yes resumes the
     * conversion context that closedCallBack stored as a big object, and the stored object is
     * removed afterwards.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String callBackId = e.getCallBackId();
        String tabKey = (String) e.getCustomVaule();
        super.confirmCallBack(e);
        if ("valuechange_jumpPage".equals(callBackId)) {
            if (StringUtils.isNotEmpty(tabKey)) {
                selectRealReportTab(tabKey);
                fallBackChange();
            } else if (MessageBoxResult.Yes == e.getResult()) {
                List<String> closeKeys = getAllTabKeys();
                for (String closeKey : closeKeys) {
                    doCloseTab(closeKey, false);
                }
                closeAllCustomTab(closeKeys);
                showF7Form();
            } else if (MessageBoxResult.No == e.getResult()) {
                fallBackChange();
            }
        } else if (WorkBenchButtonEnum.BTN_DELETE.getNumber().equals(callBackId)) {
            //暂时不需要
        } else if ("confirm_continuebizrule".equals(callBackId) && MessageBoxResult.Yes == e.getResult()) {
            ExecuteContext ctx = ObjectSerialUtil.deSerializedBytes(getPageCache().getBigObject("covertctx"));
            ReportMergeTaskHelper.createTask(this, ctx, "3");
            getPageCache().removeBigObject("covertctx");
        }
    }

    /**
     * Marks the tab selected in the manager and caches the manager before the status-tab
     * controller activates it, so later requests read the same selection.
     */
    @Override
    protected void selectRealReportTab(String tabKey) {
        //选中跳转的报表
        getReportTabInfoManager().setSelectReportTabInfo(tabKey);
        cacheReportTabInfoManager(getReportTabInfoManager());
        ReportStatusTabsController controller = new ReportStatusTabsController(this);
        controller.statusTabSelected(getTabControlKey(), tabKey);
    }

    /**
     * A picker opened on cslscheme, templatecatalog or model is cancelled while dirty tabs exist.
     * The confirmation shown by batchCheckTabs decides what happens next.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = ((BasedataEdit) e.getSource()).getKey();
        if (batchCheckTabs(key)) {
            e.setCancel(true);
            return;
        }
        super.beforeF7Select(e);

        if (key.equals("cslscheme")) {
            // Rate schemes numbered DefaultRateScheme are never offered. Without a scenario, that
            // exclusion is the only filter; with one, the list is narrowed to the model's schemes
            // valid for that scenario, as built by DimensionServiceHelper.
            e.addCustomQFilter(new QFilter("number", "!=", "DefaultRateScheme"));
            //判断情景是否为空
            Object sceneDy = getModel().getValue("scenario");
            if (sceneDy == null) {
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            // Filters already held by the control are reused and extended; a new list is created
            // only when the control has none.
            List<QFilter> qFilterList = ((BasedataEdit) getControl("cslscheme")).getQFilters();
            if (qFilterList == null) {
                qFilterList = Lists.newArrayListWithExpectedSize(10);
            }
            long modelId = getModelId();
            qFilterList.add(new QFilter("model", "=", modelId));
            qFilterList.add(new QFilter("id", "in", DimensionServiceHelper.buildCslschemeFilter(modelId, ((DynamicObject) sceneDy).getLong("id"))));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        } else if ("templatecatalog".equals(key)) {
            // The template catalog picker needs a model, and a model id of 0 stops it with an
            // error. Catalogs the user has no permission on are filtered out of both the tree part
            // and the list part of the picker.
            long modelId = getModelId();
            if (modelId == 0) {
                throw new KDBizException(ResManager.loadKDString("请选择体系。", "BCMBaseFunction_1", "fi-bcm-formplugin"));
            }
            List<QFilter> qFilters = TemplatePermCrossUtil.filterNoPermTemplateCatalog(modelId, getPageCache());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getTreeFilterParameter().setQFilters(qFilters);
            param.setListFilterParameter(new ListFilterParameter(qFilters, null));
            param.setCaption(ResManager.loadKDString("模板分类", "AbstractTemplateTreePlugin_0", "fi-bcm-formplugin"));
        }

    }


    /**
     * The vector button opens the report search dialog. The previous and next buttons step through
     * the cached search hits in the organization tree; both button keys are passed so SearchUtil
     * can update them.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object obj = evt.getSource();
        String key = ((Control) obj).getKey();
        switch (key){
            case VECTORAP:
                showSearchForm();
                break;
            case SEARCHBEFORE:
            case SEARCHNEXT:
                String[] btns = new String[]{SEARCHBEFORE, SEARCHNEXT};
                SearchUtil.getLeftOrRight(getPageCache(), getView(), key, (TreeView) getControl(TREEVIEW_ENTITY), btns, TREEVIEW_ENTITY);
                break;
        }

    }

    public void showSearchForm() {
        // Serializes the open tabs as rows and opens the non-modal search dialog; its close
        // callback returns the chosen tab key. Nothing opens when there are no rows.
        List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(getReportTabInfoManager().getTabs(), null, null, true);
        if (CollectionUtils.isNotEmpty(mapsFromTab)) {
            getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_searchreport", ShowType.NonModal, "", new CloseCallBack(this, "bcm_searchreport"), null,
                    MapInitHelper.ofMap("data", ObjectSerialUtil.toByteSerialized(mapsFromTab))));
        }
    }

    /**
     * Splits the open tabs by unsaved state: true returns only tabs with unsaved edits and false
     * only tabs without, so a batch dialog never mixes the two groups.
     */
    private List<ReportTabInfo> getReportTabInfos(boolean isContainEdit) {
        List<ReportTabInfo> infos = new ArrayList<>(16);
        getReportTabInfoManager().getTabs().forEach(t -> {
            if (checkTabIsChange(t)) {
                //包含已经编辑未保存的tab
                if (isContainEdit) {
                    infos.add(t);
                }
            } else {
                if (!isContainEdit) {
                    infos.add(t);
                }
            }
        });
        return infos;
    }



    /**
     * Builds the rows of the batch selection dialog: tabs filtered by status and action, extra
     * columns filled for the current context, and a row for the selected template catalog with pid
     * 0 inserted at index 0 as the tree parent. The action id doubles as the close-callback id, so
     * closedCallBack receives the result under the button's number. A tip is shown instead when
     * there are no tabs, no catalog is chosen or no row survives the filtering.
     */
    public void showMultiSelectReport(List<ReportTabInfo> tabs, List<ReportStatusEnum> statusEnums, String caption, String actionId, String tips) {
        boolean flag = true;
        if (CollectionUtils.isNotEmpty(tabs)) {
            DynamicObject dyo = (DynamicObject) getModel().getValue("templatecatalog");
            if (dyo != null) {
                WorkBenchContext context = getSimpleWorkBenchContext();
                IDNumberTreeNode node = context.getSelectOrgTreeNode();
                List<Map<String, Object>> mapsFromTab = ReportWorkBenchUtil.getReportTMapsFromTab(tabs, statusEnums, actionId, node.isLeaf());
                if (CollectionUtils.isNotEmpty(mapsFromTab)) {
                    ReportWorkBenchUtil.fillOtherCols(context.getModelId(),
                            context.getBaseOrg(),
                            context.getScenarioId(),
                            context.getFyId(),
                            context.getPeriodId(),
                            context.getRealCurrencyId(),
                            getMemId("cslscheme"),
                            mapsFromTab,
                            actionId);
                    mapsFromTab.add(0, MapInitHelper.ofMap("id", dyo.getLong("id"), "template", dyo.getString("name"), "pid", 0L));
                    Map<String, Object> paramMap = new HashMap<>(16);
                    paramMap.put("tips", tips);
                    paramMap.put("data", ObjectSerialUtil.toByteSerialized(mapsFromTab));
                    paramMap.put("actionId", actionId);
                    paramMap.put("modelid", context.getModelId());
                    flag = false;
                    getView().showForm(FormShowParameterUtil.getFormShowParameter("bcm_bat_selreport", ShowType.NonModal, caption, new CloseCallBack(this, actionId), null, paramMap));
                }
            }
        }
        if (flag) {
            getView().showTipNotification(ResManager.loadKDString("没有可操作的报表，请检查后重试。", "ReportWorkBenchPlugin_17", "fi-bcm-formplugin"));
        }
    }

    /**
     * The close button skips the checks. Any other button needs the full filter set including the
     * template catalog, and the first unset filter throws. Then the checks specific to the button
     * run.
     */
    public void doCheckBeforeItemClick(String key) {
        //关闭返回按钮不需要校验，直接返回
        if ("btn_close".equals(key)) {
            return;
        }
        checkCommonConditions(true);
        CheckBeforeItemClickService itemClickService = new CheckBeforeItemClickService(WorkBenchButtonEnum.getEnumByNumber(key), getSimpleWorkBenchContext(), getApplicationType());
        itemClickService.doExternalCheck();
    }

    /**
     * Snapshot of the current filter ids plus the selected organization. The organization is 0
     * when none is cached.
     */
    private WorkBenchContext getSimpleWorkBenchContext() {
        Long modelId = getMemId("model");
        Long sceneId = getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");
        Long realOrg = getOrg();
        return new WorkBenchContext(modelId, sceneId, yearId, periodId, realOrg, currencyId);
    }

    /**
     * Each button either sets a caption so the shared call at the end opens the batch dialog, runs
     * a direct action, or is forwarded as a command. statusEnums defaults to unweaved, weaving and
     * returned. flag true lists only tabs without unsaved edits; false lists every tab.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if ("btn_close".equals(evt.getItemKey())) {
            return;
        }
        // 增加校验
        doCheckBeforeItemClick(evt.getItemKey());

        List<ReportStatusEnum> statusEnums = Arrays.asList(ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK);
        String caption = "";
        String actionId = evt.getItemKey();
        String tips = ResManager.loadKDString("注：列表中仅包含未编制、编制中、已打回状态的报表，且不会包含编辑后未保存的报表。", "ReportWorkBenchPlugin_14", "fi-bcm-formplugin");
        WorkBenchButtonEnum buttonEnum = WorkBenchButtonEnum.getEnumByNumber(evt.getItemKey());
        boolean flag = true;
        switch (buttonEnum) {
            case BTN_BATCH_SAVE:
                tips = ResManager.loadKDString("注：列表中仅包含修改过但未保存的报表。", "ReportWorkBenchPlugin_19",
                    "fi-bcm-formplugin");
                caption = buttonEnum.getText();
                // Batch save lists only tabs with unsaved edits and opens its dialog here. The
                // caption is cleared afterwards so the shared call at the end does not open a
                // second dialog.
                showMultiSelectReport(getReportTabInfos(true), statusEnums, caption, actionId, tips);
                //前面已经打开该弹窗了
                caption = "";
                break;
            case BTN_BATCH_SAVEVERSION:
                statusEnums = null;
                tips = ResManager.loadKDString("注：列表中不包含编辑后未保存的报表。", "ReportWorkBenchPlugin_20",
                    "fi-bcm-formplugin");
                caption = ResManager.loadKDString("批量保存表样数据版本",
                    "ReportWorkBenchPlugin_4", "fi-bcm-formplugin");
                break;
            case BTN_BAT_DATACOLLECT:
            case BTN_ALLCOMPLETE:
                caption = buttonEnum.getText();
                break;
            case BTN_SHOW_CHKREPORT:
                showChkResult();
                break;
            case BTN_BAT_MERGESUM:
                caption = buttonEnum.getText();
                // In consolidation applications, merging needs a permission check on the merge
                // control list before the dialog opens.
                if (isCM()) {
                    doCheckPermission("bcm_mergecontrollist", "13X5UC=DY6XF", getMemId("model"), getBizAppId());
                }
                break;
            case BTN_BAT_CHECKUPCHK:
                statusEnums = null;
                tips = "";
                caption = buttonEnum.getText();
                flag = false;
                break;
            case BTN_ALLWEAVING:
            case BTN_ALLCOMMIT:
                // Setting reports back to weaving and committing list only completed reports.
                // Withdrawing lists only committed ones.
                statusEnums = Collections.singletonList(ReportStatusEnum.COMPLETE);
                tips = ResManager.loadKDString("注：列表中仅包含编制完成状态的报表。", "ReportWorkBenchPlugin_15", 
                    "fi-bcm-formplugin");
                caption = buttonEnum.getText();
                flag = false;
                break;
            case BTN_ALLBACK:
                statusEnums = Collections.singletonList(ReportStatusEnum.COMMIT);
                tips = ResManager.loadKDString("注：列表中仅包含已上报状态的报表。", "ReportWorkBenchPlugin_5",
                    "fi-bcm-formplugin");
                caption = buttonEnum.getText();
                flag = false;
                break;
            case BTN_REPORT_CALCULATE:
            case BTN_STAGECOMMIT:
            case BTN_STAGEBACK:
            case BTN_CONVERT:
                // Calculation, stage commit, stage back and conversion act on the selected
                // organization as a whole, not on the chosen tabs.
                actionReportByMerge(buttonEnum);
                break;
            case BTN_BAT_DELETE:
                statusEnums = null;
                tips = ResManager.loadKDString("注：有维度报表：编制中的报表会被重置为未编制状态；编制完成和已上报的报表将会更新表样设置，但不会更新报表状态；会保留所有重置报表的数据。无维度报表：编制中的报表会被重置为未编制状态，不会保留表样数据；编制完成和已上报的报表不允许状态重置。列表中不包含编辑后未保存的报表。", "ReportWorkBenchPlugin_16", "fi-bcm-formplugin");
                caption = buttonEnum.getText();
                break;
            case BTN_BATCHEXPORT:
            case BTN_BATCHPRINT:
                openExportOrPrintView(buttonEnum);
                break;
            case BTN_RPADATAIMPORT:
                openRpaDataImportView();
                break;
            case BTN_START_RPA:
                openStartRpaView();
                break;
            case BTN_RPA_LOG:
                openRpaLogView();
                break;
            case BTN_REFRESH:
                // Refresh remembers the current tab's template, reloads the filters from the saved
                // user selection, rebuilds the tree and sets fromrefresh. quitMainPage checks that
                // flag to rebuild the tabs instead of closing the view.
                ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
                if(tabInfo!=null && tabInfo.getTemplateId()!=null){
                    //记录一下退出的模板
                    getPageCache().put(LAST_SELECT_TEMPLATE,tabInfo.getTemplateId().toString());
                }
                loadF7ByUserSelect();
                refreshOrgTree(null,true);
                //增加标识适用返回
                getPageCache().put("fromrefresh","1");
                //刷新界面
                batchRefreshTab();
                break;
            default:
                // Any other button is sent as a toolbar command message from the workbench to the
                // workbench report pages.
                sendMsg(getView(),
                        new CommandParam("bcm_report_workbenchback", "bcm_workbenchreport", "toolbarap", evt));
                break;

        }
        // Only buttons that set a non-empty caption reach the shared dialog call.
        if (StringUtils.isNotEmpty(caption)) {
            showMultiSelectReport(flag ? getReportTabInfos(false) : getReportTabInfoManager().getTabs(), statusEnums, caption, actionId, tips);
        }
    }

    /**
     * 打开或跳至报表帮助检查入口
     */
    private void showChkResult() {
        // The check-report page id is derived from the main view's page id, so a second click
        // reuses the open page: its filters are rewritten, it is activated and its updates are
        // sent. Otherwise a new tab opens. Without a main view, this view's own page id is the
        // base. The view action is logged as successful in both cases.
        IFormView mainPageView = this.getView().getMainView();
        if (mainPageView != null) {
            String pageId = "checkReport" + mainPageView.getPageId();
            IFormView childView = mainPageView.getView(pageId);
            if (childView != null) {
                updateChkReportF7(childView);
                childView.updateView();
                childView.activate();
                this.getView().sendFormAction(childView);
            } else {
                openNewTabView(pageId);
            }
        } else {
            openNewTabView("checkReport" + this.getView().getPageId());
        }
        //写日志
        OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge(
            "查看检查报告", "ReportListPlugin_156", "fi-bcm-formplugin", "viewChkReport");
        this.writeOperationLog(opName,
                ResManager.loadKDString("成功", "ReportListPlugin_157", "fi-bcm-formplugin"));
    }

    /**
     * Each filter is passed as an id string, or null when unset; cslscheme uses 0 instead of null.
     * The parent page is the parent view when one exists, else this view.
     */
    private void openNewTabView(String pageId) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        Object currency = getModel().getValue("currency");

        Map<String, Object> values = new HashMap<>();
        values.put("page", "reportlist");
        values.put("model", (model == null) ? null : ((DynamicObject) model).getString("id"));
        values.put("KEY_MODEL_ID", (model == null) ? null : ((DynamicObject) model).getString("id"));
        values.put("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        values.put("scenario", (scenario == null) ? null : ((DynamicObject) scenario).getString("id"));
        values.put("year", (year == null) ? null : ((DynamicObject) year).getString("id"));
        values.put("period", (period == null) ? null : ((DynamicObject) period).getString("id"));
        values.put("currency", (currency == null) ? null : ((DynamicObject) currency).getString("id"));
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(values);
        showParameter.setPageId(pageId);
        if (getView().getParentView() != null) {
            showParameter.setParentPageId(this.getView().getParentView().getPageId());
        } else {
            showParameter.setParentPageId(this.getView().getPageId());
        }
        showParameter.setFormId("bcm_chkspeechlist");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * The filter ids are written into the already open check page between beginInit and endInit,
     * so they are applied as initialization values.
     */
    private void updateChkReportF7(IFormView childView) {
        Object model = getModel().getValue("model");
        Object cslscheme = getModel().getValue("cslscheme");
        Object scenario = getModel().getValue("scenario");
        Object year = getModel().getValue("year");
        Object period = getModel().getValue("period");
        getModel().getValue("currency");
        IDataModel childViewModel = childView.getModel();
        childViewModel.beginInit();
        childViewModel.setValue("model", (model == null) ? null : ((DynamicObject) model).getString("id"));
        childViewModel.setValue("cslscheme", cslscheme == null ? 0L : ((DynamicObject) cslscheme).getString("id"));
        childViewModel.setValue("scenario", (scenario == null) ? null : ((DynamicObject) scenario).getString("id"));
        childViewModel.setValue("year", (year == null) ? null : ((DynamicObject) year).getString("id"));
        childViewModel.setValue("period", (period == null) ? null : ((DynamicObject) period).getString("id"));
        childViewModel.endInit();
    }

    /**
     * Throws a message naming the first unset filter, in the order model, scenario, year, period,
     * currency, catalog, scheme. When checkCommonDimMem fails only because no organization is
     * selected, none of the branches matches and the method returns normally.
     */
    private void checkCommonConditions(boolean isCheckTemplateCata) {
        if (!checkCommonDimMem(isCheckTemplateCata)) {
            if (getMemId("model") == null) {
                throw new KDBizException(ResManager.loadKDString("体系不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_25", "fi-bcm-formplugin"));
            } else if (getMemId("scenario") == null) {
                throw new KDBizException(ResManager.loadKDString("情景不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_26", "fi-bcm-formplugin"));
            } else if (getMemId("year") == null) {
                throw new KDBizException(ResManager.loadKDString("财年不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_27", "fi-bcm-formplugin"));
            } else if (getMemId("period") == null) {
                throw new KDBizException(ResManager.loadKDString("期间不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_28", "fi-bcm-formplugin"));
            } else if (getMemId("currency") == null) {
                throw new KDBizException(ResManager.loadKDString("币种不可为空，请选择具体成员后再操作。", "ReportWorkBenchPlugin_29", "fi-bcm-formplugin"));
            } else if (isCheckTemplateCata && getMemId("templatecatalog") == null) {
                throw new KDBizException(ResManager.loadKDString("模板分类不可为空，请选择具体分类后再操作。", "ReportWorkBenchPlugin_30", "fi-bcm-formplugin"));
            } else if (isCM() && (getMemId("cslscheme") == null || 0L == getMemId("cslscheme"))) {
                throw new KDBizException(ResManager.loadKDString("组织视图不可为空，请选择具体视图后再操作。", "ReportWorkBenchPlugin_31", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * Merge-control service used for stage commit and back and for calculation checks.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();
    /**
     * Organization permission map, decoded from the page cache once per plugin instance by
     * getCachePermMap.
     */
    private Map<String, Integer> permMap;

    /**
     * Fills the id and number maps for a merge-flow action from the filters and the selected
     * organization. Nothing is filled, and a tip is shown, when no organization is selected, when
     * it sits at tree level 1, or when a required filter is unset. Conversion does not require a
     * currency and leaves its number empty. Callers treat empty maps as a signal to stop.
     */
    private void beforeCheck(Map<String, Long> idParams, Map<String, String> numberParams, WorkBenchButtonEnum buttonEnum) {
        IDNumberTreeNode orgTreeNode = getSelectOrgTreeNode();
        if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode && !(1 == orgTreeNode.getLevel())) {
            DynamicObject modelDyo = (DynamicObject) getModel().getValue("model");
            DynamicObject scenarioDyo = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearDyo = (DynamicObject) getModel().getValue("year");
            DynamicObject periodDyo = (DynamicObject) getModel().getValue("period");
            DynamicObject currencyDyo = (DynamicObject) getModel().getValue("currency");
            boolean isConvert = WorkBenchButtonEnum.BTN_CONVERT == buttonEnum;
            String curc = "";
            if (isConvert) {//单张报表折算
                if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null) {
                    // 体系、情景、财年、期间不能为空。
                    getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin"));
                    return;
                }
            } else {
                if (modelDyo == null || scenarioDyo == null || yearDyo == null || periodDyo == null || currencyDyo == null) {
                    // 体系、情景、财年、期间、币种不能为空。
                    getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、币种不能为空。", "ReportListPlugin_10", "fi-bcm-formplugin"));
                    return;
                }
                curc = currencyDyo.getString("number");
            }
            long modelId = modelDyo.getLong("id");
            queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
            long scenarioId = scenarioDyo.getLong("id");
            long yearId = yearDyo.getLong("id");
            long periodId = periodDyo.getLong("id");
            long orgId = orgTreeNode.getId();
            idParams.put("entity", orgId);
            idParams.put("model", modelId);
            idParams.put("scenario", scenarioId);
            idParams.put("year", yearId);
            idParams.put("period", periodId);

            numberParams.put("entity", orgTreeNode.getNumber());
            numberParams.put("model", modelDyo.getString("number"));
            numberParams.put("scenario", scenarioDyo.getString("number"));
            numberParams.put("year", yearDyo.getString("number"));
            numberParams.put("period", periodDyo.getString("number"));
            numberParams.put("currency", curc);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请先选择根节点外的组织。", "ReportListPlugin_30", "fi-bcm-formplugin"));
        }
    }

    /**
     * 折算、计算与智能合并流程相关操作
     *
     * @param buttonEnum
     */
    private void actionReportByMerge(WorkBenchButtonEnum buttonEnum) {
        Map<String, Long> idParams = new HashMap<>(16);
        Map<String, String> numberParams = new HashMap<>(16);
        beforeCheck(idParams, numberParams, buttonEnum);
        // beforeCheck leaves both maps empty on any failed precondition, which ends the action
        // here without further messages.
        if (idParams.isEmpty() || numberParams.isEmpty()) {
            return;
        }
        // The organization is set as the fixed entity, as the org and as a one-element org list,
        // so the merge service sees a single-organization scope.
        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(idParams.get("model"), numberParams.get("model")),
                SimpleItem.newOne(idParams.get("scenario"), numberParams.get("scenario")),
                SimpleItem.newOne(idParams.get("year"), numberParams.get("year")),
                SimpleItem.newOne(idParams.get("period"), numberParams.get("period")),
                SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrg(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity")));
        fixedItem.setOrgList(Collections.singletonList(SimpleItem.newOne(idParams.get("entity"), numberParams.get("entity"))));
        StageOpTypeEnum opEnum = null;
        String tips = "";
        // The organization's own currency number. It is compared with the selected currency to
        // choose between the entity-currency flow and the parent-currency flow.
        IDNumberTreeNode treeNode = MemberReader.findEntityMemberById(idParams.get("model"), idParams.get("entity"));
        String defaultCur = treeNode.getCurrency();
        switch (buttonEnum) {
            case BTN_REPORT_CALCULATE:
                doReportCalculate(defaultCur, numberParams, fixedItem);
                break;
            case BTN_STAGECOMMIT:
                opEnum = StageOpTypeEnum.COMMIT;
                tips = ResManager.loadKDString("报表工作台执行报表提交。", "ReportWorkBenchPlugin_11", "fi-bcm-formplugin");
                break;
            case BTN_STAGEBACK:
                tips = ResManager.loadKDString("报表工作台执行报表打回。", "ReportWorkBenchPlugin_10", "fi-bcm-formplugin");
                opEnum = StageOpTypeEnum.BACK;
                break;
            case BTN_CONVERT:
                showActionCovertForm(idParams);
                break;
            default:
                break;
        }
        // Commit is refused while any tab has unsaved edits. opEnum is set only for commit and
        // back, so calculation and conversion have already finished in the switch above.
        if (WorkBenchButtonEnum.BTN_STAGECOMMIT == buttonEnum) {
            for (ReportTabInfo tab : getReportTabInfoManager().getTabs()) {
                if (checkTabIsChange(tab)) {
                    getView().showTipNotification(ResManager.loadKDString("当前选中的报表未保存，请先保存。", "WorkBenchReportEditPlugin_4", "fi-bcm-formplugin"));
                    return;
                }
            }
        }
        String opTypeText = "";
        StringBuilder msg = new StringBuilder();
        if (opEnum != null) {
            String parentC = "";
            IDNumberTreeNode parent = treeNode.getParent();
            if (parent != IDNumberTreeNode.NotFoundTreeNode) {
                parentC = parent.getCurrency();
            }
            opTypeText = opEnum.getText();
            Map<String, Object> resultMap = new HashMap<>(10);
            resultMap.put("stepid", null);
            resultMap.put("opinion", tips);
            resultMap.put("includeson", "1");
            resultMap.put("stageoptype", opEnum.getCode());
            // A selected currency equal to the organization's own currency, or to EC or DC, runs
            // the entity-currency flow; one equal to the parent's currency runs the
            // parent-currency flow; any other currency is refused. Example: own currency CNY and
            // parent currency USD give CNY to EC, USD to PC, and EUR to a tip.
            if (Sets.newHashSet(new String[]{defaultCur, "EC", "DC"}).contains(numberParams.get("currency"))) {
                resultMap.put("isEc", "EC");
            } else if (parentC != null && parentC.equals(numberParams.get("currency"))) {
                resultMap.put("isEc", "PC");
            } else {
                //非本位币别或上级公司币别，不能执行智能合并流程的提交和打回。
                getView().showTipNotification(ResManager.loadKDString("非本位币别或上级公司币别，不能执行智能合并流程的提交和打回。", "ReportListPlugin_151", "fi-bcm-formplugin"));
                return;
            }
            resultMap.put("forcecommit", false);

            // The stage operation runs through MethodOpProxy under the enum's operation item. The
            // returned ResultBox picks the success notice or the failure message with details, and
            // also the matching multi-language log entry.
            ResultBox result = MethodOpProxy.createInstance(this.getBizAppId(), fixedItem.getModelNum(), this.getClass(), opEnum.getItem())
                    .executeWithResult(() -> mergeService.stageOp(fixedItem, resultMap));
            OPDescMultiLangEnumBridge opDescBridge;
            if (result.isSuccess()) {
                //%1$s|%2$s|%3$s|%4$s：%5$s成功。
                msg.append(String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|%4$s： %5$s成功。", "ReportListPlugin_371", "fi-bcm-formplugin"), numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                        numberParams.get("entity"), opEnum.getText()));
                opDescBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s成功。", "ReportListPlugin_371", "fi-bcm-formplugin",
                        new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"), numberParams.get("entity"), opEnum.getText()});
                getView().showSuccessNotification(msg.toString());
            } else {
                //%1$s|%2$s|%3$s|%4$s： %5$s失败。
                msg.append(String.format(ResManager.loadKDString("%1$s|%2$s|%3$s|%4$s： %5$s失败。", "ReportListPlugin_591", "fi-bcm-formplugin"), numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                        numberParams.get("entity"), opEnum.getText()));
                getView().showMessage(msg.toString(), result.getMessageText(), MessageTypes.Default);
                //%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s
                opDescBridge = new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： %5$s失败。%6$s",
                        "ReportListPlugin_593", "fi-bcm-formplugin",
                        new String[]{numberParams.get("scenario"), numberParams.get("year"), numberParams.get("period"),
                                numberParams.get("entity"), opEnum.getText(), result.getMessageText()});

            }
            this.writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getCode()), opDescBridge);
            return;
        }
    }

    /**
     * 执行计算
     *
     * @param defaultCur
     * @param numberParams
     * @param fixedItem
     */
    private void doReportCalculate(String defaultCur, Map<String, String> numberParams, FixedItem fixedItem) {
        // Calculation runs only in the organization's own currency or in EC or DC. Once
        // checkCalculate passes, a real-time job is created with the default merge condition;
        // otherwise its message is shown.
        if (!Sets.newHashSet(new String[]{defaultCur, "EC", "DC"}).contains(numberParams.get("currency"))) {
            getView().showTipNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，当期币种为折算币，请切换币种后操作。", "ReportListPlugin_41", "fi-bcm-formplugin"));
            return;
        }
        ResultBox resultBox = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
        if (resultBox.isSuccess()) {
            getView().showSuccessNotification(ResManager.loadKDString("计算选中组织的所有本位币报表数据，与是否选中报表无关。", "ReportListPlugin_50", "fi-bcm-formplugin"), 3000);
            MergeCondition mergeCondition = mergeService.defaultMergeCondition();
            RealTimeJobHelper.createTask(this, mergeCondition, fixedItem, "1");
        } else {
            getView().showTipNotification(resultBox.getMessageText());
        }
    }

    /**
     * 异步任务折算
     *
     * @param idParams
     */
    private void showActionCovertForm(Map<String, Long> idParams) {
        // Opens the conversion parameter dialog modally with the selected member ids. Its result
        // comes back to closedCallBack under convert_confirm.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_reportconvert");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", idParams.get("model"));
        formShowParameter.setCustomParam("bcm_scenemembertree", idParams.get("scenario"));
        formShowParameter.setCustomParam("bcm_fymembertree", idParams.get("year"));
        formShowParameter.setCustomParam("bcm_periodmembertree", idParams.get("period"));
        formShowParameter.setCustomParam("bcm_entitymembertree", idParams.get("entity"));
        String tip = ResManager.loadKDString("折算选中组织的所有报表，与是否选中报表无关。", "ReportListPlugin_32", "fi-bcm-formplugin");
        formShowParameter.setCustomParam("tip", tip);
        formShowParameter.setCustomParam("isShowOrgScope", true);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "convert_confirm"));
        getView().showForm(formShowParameter);
    }

    /**
     * 获取当前组织成员选择树节点
     *
     * @return
     */
    private IDNumberTreeNode getSelectOrgTreeNode() {
        // Returns the not-found sentinel when no organization is selected, otherwise the entity
        // node looked up by model number in the thread member cache. Callers compare the result to
        // NotFoundTreeNode by identity.
        Long org = getOrg();
        if (org == null || org == 0) {
            return IDNumberTreeNode.NotFoundTreeNode;
        } else {
            return BcmThreadCache.findNodeById(MemberReader.findModelNumberById(getMemId("model")), DimTypesEnum.ENTITY.getNumber(), org);
        }
    }

    /**
     * 批量获取日志map
     *
     * @return
     */
    private HashMap<String, ArrayList<Object>> getlogMessageMap() {
        // Maps templateId_orgNumber to [org display name, report id, template number, template
        // name] for each open tab whose template is still found. Tabs with unknown templates are
        // skipped, and the map stays empty when no organization is selected.
        HashMap<String, ArrayList<Object>> map = new HashMap<>(16);
        IDNumberTreeNode node = getSelectOrgTreeNode();
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            String orgNum = node.getNumber();
            String orgName = getRealOrgName(node);
            List<Long> selectTemplates = getSelectTemplates();
            if (CollectionUtils.isNotEmpty(selectTemplates)) {
                Map<Long, DynamicObject> idToDyoMap = new HashMap<>(16);
                QueryServiceHelper.query("bcm_templateentity", "id,number,name", new QFilter[]{new QFilter("id", "in", selectTemplates)}).forEach(t -> {
                    idToDyoMap.put(t.getLong("id"), t);
                });
                getReportTabInfoManager().getTabs().forEach(t -> {
                    ArrayList<Object> list = new ArrayList<>(16);
                    list.add(orgName);
                    list.add(t.getReportId());
                    DynamicObject object = idToDyoMap.get(LongUtil.toLong(t.getTemplateId()));
                    if (object != null) {
                        list.add(object.getString("number"));
                        list.add(object.getString("name"));
                        map.put(object.getLong("id") + "_" + orgNum, list);
                    }
                });
            }
        }
        return map;
    }

    /**
     * 获取选中的模板
     *
     * @return
     */
    private List<Long> getSelectTemplates() {
        // One id per open tab, in tab order; a template shared by two tabs appears twice.
        List<Long> ids = new ArrayList<>(16);//选中的所有模板
        getReportTabInfoManager().getTabs().forEach(t -> {
            ids.add(LongUtil.toLong(t.getTemplateId()));
        });
        return ids;
    }

    /**
     * 获取当前选中的模板列表
     *
     * @param paramMap
     * @return
     */
    private List<Long> getSelectTemplats(Map<String, Object> paramMap) {
        // Ids of the templates whose tabs were chosen in the dialog result.
        return ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), paramMap, true);
    }

    private void openRpaLogView() {
        // After the full filter check, opens the execution log list in a sub-tab of the main page
        // for the current model.
        checkCommonConditions(true);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bcm_rpaschemetasklist");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("billFormId", "bcm_rpaschemetasklist");
        parameter.setCaption(ResManager.loadKDString("执行日志", "ReportListPlugin_136", "fi-bcm-formplugin"));
        parameter.setParentPageId(this.getView().getPageId());
        parameter.setCustomParam("model", getMemId("model"));
        parameter.getOpenStyle().setTargetKey("_submaintab_");
        getView().showForm(parameter);
    }

    private void openStartRpaView() {
        // Opens the modal start parameters with year, period and scenario. The close callback only
        // reports success when Start_RPA_OK comes back.
        checkCommonConditions(true);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.setFormId("bcm_isrpaexecuteparam");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        formShowParameter.setCustomParam("actionType", "reportPage");
        formShowParameter.setCustomParam("pageYear", getMemId("year"));
        formShowParameter.setCustomParam("pagePeriod", getMemId("period"));
        formShowParameter.setCustomParam("pageSceneod", getMemId("scenario"));
        CloseCallBack closeCallBack = new CloseCallBack(this, "rpaexecuteparam");
        formShowParameter.setCloseCallBack(closeCallBack);
        getView().showForm(formShowParameter);
    }

    /**
     * 批量导出PDF和EXCEL
     *
     * @param buttonEnum
     */
    private void openExportOrPrintView(WorkBenchButtonEnum buttonEnum) {
        checkCommonConditions(true);
        Long modelId = getMemId("model");
        Long sceneId = getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");

        FormShowParameter fm = new FormShowParameter();
        fm.setParentFormId(getView().getFormShowParameter().getFormId());
        // Only BTN_BATCHPRINT opens the print form; every other button opens the export form.
        if (WorkBenchButtonEnum.BTN_BATCHPRINT == buttonEnum) {
            fm.setFormId("bcm_reportlistmultiprint");
        } else {
            fm.setFormId("bcm_reportlistmultiexport");
        }
        fm.setCustomParam("KEY_MODEL_ID", modelId);
        fm.setCustomParam("scenario", sceneId);
        fm.setCustomParam("year", yearId);
        fm.setCustomParam("period", periodId);
        fm.setCustomParam("currency", currencyId);
        fm.setCustomParam("cslscheme", getMemId("cslscheme"));
        List<Long> ids = getSelectTemplates();
        // With no open tabs, a single template id 0 is sent so the parameter is never an empty
        // array; the organization falls back to 0 in the same way.
        fm.setCustomParam("selecttemplate", CollectionUtils.isEmpty(ids) ? new Long[]{0L} : ids.toArray());
        fm.setCustomParam("org", new long[]{this.getOrg() == null ? 0 : this.getOrg()});
        fm.setStatus(OperationStatus.EDIT);
        fm.setCustomParam("KEY_MODEL_NUMBER", MemberReader.findModelNumberById(modelId));
        fm.setParentPageId(this.getView().getPageId());
        fm.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(fm);
    }

    /**
     * RPA数据引入界面
     */
    private void openRpaDataImportView() {
        // Needs a selected organization and the full filters including the catalog. The import
        // form receives the id and number of each member. all4Import maps the template ids of
        // unweaved, weaving or returned tabs to their custom status text, empty when there is
        // none, and is passed as JSON.
        Long org1 = getOrg();
        if (org1 == null || !checkCommonDimMem(true)) {
            throw new KDBizException("Global filtering conditions are missing. Please complete them and try again");
        }
        DynamicObject sceneDy = (DynamicObject) getModel().getValue("scenario");//情景
        DynamicObject yearDy = (DynamicObject) getModel().getValue("year");//年
        DynamicObject periodDy = (DynamicObject) getModel().getValue("period");//期间
        DynamicObject cyDy = (DynamicObject) getModel().getValue("currency");//币种
        DynamicObject cslschemeDy = (DynamicObject) getModel().getValue("cslscheme");//组织视图
        DynamicObject modelDy = (DynamicObject) getModel().getValue("model");//体系
        FormShowParameter showParameter = new FormShowParameter();
        String modelNum = MemberReader.findModelNumberById(modelDy.getLong("id"));
        IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), org1);
        showParameter.setFormId("bcm_rpadataimport");
        showParameter.setCustomParam("modelId", modelDy.getLong("id"));
        showParameter.setCustomParam("modelNum", modelDy.getString("number"));
        showParameter.setCustomParam("scenarioId", sceneDy.getLong("id"));
        showParameter.setCustomParam("scenarioNum", sceneDy.getString("number"));
        showParameter.setCustomParam("yearId", yearDy.getLong("id"));
        showParameter.setCustomParam("yearNum", yearDy.getString("number"));
        showParameter.setCustomParam("periodId", periodDy.getLong("id"));
        showParameter.setCustomParam("periodNum", periodDy.getString("number"));
        showParameter.setCustomParam("currencyId", cyDy.getLong("id"));
        showParameter.setCustomParam("currencyNum", cyDy.getString("number"));
        showParameter.setCustomParam("entityId", org1);
        showParameter.setCustomParam("entityNum", node.getNumber());
        showParameter.setCustomParam("cslschemeId", cslschemeDy.getLong("id"));
        showParameter.setCustomParam("cslschemeNum", cslschemeDy.getString("number"));
        Map<Long, String> all4Import = new HashMap<>(16);//对应的所有表样，包涵自定义信息
        List<Map<String, Object>> maps = ReportWorkBenchUtil.getReportTMapsFromTab(getReportTabInfoManager().getTabs(), Lists.newArrayList(ReportStatusEnum.UNWEAVE, ReportStatusEnum.WEAVING, ReportStatusEnum.BACK), ReportWorkBenchUtil.INITCUSTOMSTATUSTABS, true);
        if (CollectionUtils.isNotEmpty(maps)) {
            maps.forEach(m -> {
                all4Import.put(LongUtil.toLong(m.get("id")), (String) (m.get(ReportWorkBenchUtil.CUSTOMSTATUS) != null ? m.get(ReportWorkBenchUtil.CUSTOMSTATUS) : ""));
            });
        }
        showParameter.setCustomParam("all4Import", JSON.toJSONString(all4Import));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        CloseCallBack closeCallBack = new CloseCallBack();
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    @Override
    public void dealMsg(CommandParam com) {
        // Handles the report page's notice that its report changed. The selected tab takes the new
        // report id (0 becomes null, meaning no record) and the template id, the manager is cached
        // again, and the status tabs update that tab.
        String operation = com.getOperation();
        if ("updateReportToMainPage".equals(operation) && "bcm_workbenchreport".equals(com.getSender())) {
            ReportTabInfo reportTabInfo = (ReportTabInfo) com.getParam().get(0);
            ReportTabInfo tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
            if (tabInfo != null) {
                Long id = LongUtil.toLong(reportTabInfo.getReportId());
                tabInfo.setReportId(id == 0 ? null : id);
                tabInfo.setTemplateId(reportTabInfo.getTemplateId());
                cacheReportTabInfoManager(getReportTabInfoManager());
                new ReportStatusTabsController(this).updateCurrentReportStatus(tabInfo);
            }
        }
    }

    @Override
    protected AbstractReportPostman getReportPostman() {
        // Returns null and drops the cached postman when any filter or the organization is unset.
        // Otherwise it returns a copy made by serializing and deserializing the cached postman, so
        // callers work on their own instance. The first build uses the base organization (its copy
        // source, if any) for templates, applies the catalog and status filters, and takes the
        // filter snapshot for fallBackChange.
        if (!checkCommonDimMem(true)) {
            postman = null;
            return null;
        }
        //获取值，避免重复查询，提升速度
        if(postman!=null){
            return (AbstractReportPostman) ObjectSerialUtil.deSerializedBytes(ObjectSerialUtil.toByteSerialized(postman));
        }else{
            Long modelId = getMemId("model");
            Long sceneId = getMemId("scenario");
            Long yearId = getMemId("year");
            Long periodId = getMemId("period");
            Long currencyId = getMemId("currency");
            Long cataLogId = getMemId("templatecatalog");
            Long realOrg = getOrg();

            long baseOrg = getBaseOrg(realOrg, modelId);
            postman = new ReportPostmanByEntity(realOrg, sceneId, yearId, periodId, currencyId, modelId);
            postman.setBaseEntityPK(baseOrg);
            postman = ReportWorkBenchUtil.fillReportPostmanByEntity(postman, baseOrg, cataLogId, getModel().getValue(REPORT_STATUS));
            //缓存一下本次的工作台状态
            cacheWorkBenchContext(postman);
            return postman;
        }
    }

    @Override
    protected Long getMemId(String key) {
        //做缓存以提升性能
        return (Long) ThreadCache.get(String.join("_", "getMemId", key), () -> {
            if (getModel().getValue(key) != null) {
                return ((DynamicObject) getModel().getValue(key)).getLong("id");
            } else if ("cslscheme".equals(key)) {
                return 0L;
            } else {
                return null;
            }
        });
    }

    /**
     *
     * 校验公共维度成员是否已选，isCheckTemplateCata 为 true 时同时校验模板分类
     *
     * @param isCheckTemplateCata
     * @return
     */
    private boolean checkCommonDimMem(boolean isCheckTemplateCata) {
        return checkCommonDimMem(isCheckTemplateCata, true);
    }
    /**
     * Runs the same checks in the same order as checkCommonConditions but returns false instead of
     * throwing. The scheme is required only in consolidation applications. The organization check
     * can be turned off for building the tree, which must happen before any organization is
     * selected.
     */
    private  boolean checkCommonDimMem(boolean isCheckTemplateCata, boolean isCheckOrg){
        if(getMemId("model")==null){
            return false;
        }
        if(getMemId("scenario")==null){
            return false;
        }
        if(getMemId("year")==null){
            return false;
        }
        if(getMemId("period")==null){
            return false;
        }
        if(getMemId("currency")==null){
            return false;
        }
        if(isCheckTemplateCata && getMemId("templatecatalog")==null){
            return false;
        }
        if(isCM() && (getMemId("cslscheme")==null || 0L == getMemId("cslscheme"))){
            return false;
        }
        if (isCheckOrg) {
            Long curOrg = getOrg();
            return curOrg != null && curOrg != 0L;
        }
        return true;
    }

    private  Long getOrg(){
        // Reads the cached selected node id. Returns 0 when nothing is cached or when parsing
        // throws.
        String s = getPageCache().get(ENTITYSELECTED_NODE_ID);
        if(StringUtils.isNotEmpty(s)){
            try {
                return LongUtil.toLong(s);
            }catch (Exception e){
                //ignore
            }
        }
        return 0L;
    }


    /****************************************************刷新和关闭Tab****************************************************************/

    /**
     * 刷新表格主界面
     */
    protected void batchRefreshTab(){
        // With open tabs, batchCheckAndCloseTab decides whether they can be closed; a false result
        // stops the refresh here. The postman is then cleared so that refreshReportFlex builds it
        // again from the current filters.
        List<String>  keys = getAllTabKeys();
        if(CollectionUtils.isNotEmpty(keys)){
            if(!batchCheckAndCloseTab(keys)){
                return;
            }
        }
        //清空postman后重新加载
        postman = null;
        refreshReportFlex();
    }

    /**
     * 刷新整个主界面
     */
    protected void refreshReportFlex(){
        // Replaces the tab manager with an empty one, then fills and renders tabs only when the
        // filters yield a postman. With incomplete filters, the tab area stays empty.
        setReportTabManager(new ReportTabManager());
        if(getReportPostman()!=null){
            initReportTabInfoByPostman();
            contructReportTab();
        }
    }

    @Override
    protected void contructReportTab(){
        // After the parent builds the tabs, the status tabs are set up and one tab is chosen: the
        // current one when a refresh recorded the last template, else the first. A tab whose
        // template number matches the one remembered before an organization switch overrides that
        // choice; when several match, the last one wins.
        super.contructReportTab();
        new ReportStatusTabsController(this).initStatusTabs();
        ReportTabInfo tabInfo;
        if(getPageCache().get(LAST_SELECT_TEMPLATE)!=null){
            //找到刚刚退出的
            getPageCache().remove(LAST_SELECT_TEMPLATE);
            tabInfo = getReportTabInfoManager().getCurrSelectReportTabInfo();
        }else{
            tabInfo = getReportTabInfoManager().getFirstReportTabInfo();
        }
        if(tabInfo!=null){

            for(ReportTabInfo tab: getReportTabInfoManager().getTabs()){
                //通过缓存模板编号筛选
                Object tmpId= tab.getTemplateId();
                if(getCurrentSelectTempNum() != null && getCurrentSelectTempNum().equals(ModelDataProvider.getTemplateModel(tmpId).getNumber())){
                    tabInfo = tab;
                    tabInfo.setSelected(true);//选中当前tab
                }
            }
           new ReportStatusTabsController(this).statusTabSelected(getTabControlKey(), tabInfo.getTabKey());
        }
    }

    @Override
    protected  void activeFirstTab(String controlKey, String tabKey){
        // A remembered template id selects exactly the tabs of that template and clears every
        // other tab. Without one, tabs matching the remembered template number are marked
        // selected, and other tabs keep their flag. The manager is cached again so the selection
        // survives the request.
        String s = getPageCache().get(LAST_SELECT_TEMPLATE);
        //工作台需要特殊处理
        if(StringUtils.isNotEmpty(s)){
            long templateId = LongUtil.toLong(s);
            for (ReportTabInfo tabInfo : getReportTabInfoManager().getTabs()) {
                if(templateId == LongUtil.toLong(tabInfo.getTemplateId())){
                    tabInfo.setSelected(true);
                }else{
                    tabInfo.setSelected(false);
                }
            }
            cacheReportTabInfoManager(getReportTabInfoManager());
        }else{
            if(getCurrentSelectTempNum() != null) {
                //通过缓存模板编号筛选
                for(ReportTabInfo tab: getReportTabInfoManager().getTabs()){
                    Object tmpId= tab.getTemplateId();
                    if(getCurrentSelectTempNum() != null && getCurrentSelectTempNum().equals(ModelDataProvider.getTemplateModel(tmpId).getNumber())){
                        tab.setSelected(true);//选中当前tab
                    }
                }
                cacheReportTabInfoManager(getReportTabInfoManager());
            }
        }
    }



    @Override
    public void customEvent(CustomEventArgs e) {
        // Events from the status-tab control go to the controller; all other events go to the
        // parent.
        if(getTabControlKey().equals(e.getKey())){
            new ReportStatusTabsController(this).tabCustomEvent(e);
        }else{
            super.customEvent(e);
        }
    }


    @Override
    protected void activeLastTab(ReportTabManager reportTabManager, String key, boolean isCloseCus) {
        // Only when the closed tab is the current one and a previous key exists does the tab
        // control switch to that key; with isCloseCus the matching status tab is selected as well.
        Tab tab = (Tab) getControl("tabap");
        String cur = tab.getCurrentTab();
        String lastTabKey = reportTabManager.getLastTabKey(key);
        if (lastTabKey != null && key.equals(cur)) {
            tab.activeTab(lastTabKey);
            if (isCloseCus) {
                new ReportStatusTabsController(this).statusTabSelected(getTabControlKey(), lastTabKey);
            }
        }

    }



    @Override
    protected void closeReportTab(String key, final boolean isAll, boolean isCloseCus) {
        // Asks the client to close the tab by key, then removes it from the status tabs when
        // isCloseCus.
        getView().executeClientCommand("closeTab", new Object[]{key});
        if (isCloseCus) {
            new ReportStatusTabsController(this).closeStatusTabs(getTabControlKey(), key, null);
        }
    }

    @Override
    protected void closeAllCustomTab(List<String> closeKeys) {
        // Removes all the given keys from the status tabs in one controller call.
        new ReportStatusTabsController(this).closeStatusTabs(this.getTabControlKey(), new HashSet<>(closeKeys), null);
    }



    /****************************************************组织树操作****************************************************************/

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicks that carry an empty node id are ignored.
        String selectedNodeId = (String) evt.getNodeId();
        if (StringUtils.isNotEmpty(selectedNodeId)) {
            treeNodeClick(selectedNodeId);

        }

    }

    /**
     * Order matters: the permission check comes first, and the organization is cached before the
     * unsaved-tab check. That way a Yes answer rebuilds for the new organization in showF7Form,
     * while No lets fallBackChange select the previous organization again from the filter
     * snapshot. The current tab's template number is remembered before the tabs are rebuilt; a
     * failure there is only logged. Then the organization and merge status labels update.
     */
    private void treeNodeClick(String selectedNodeId) {
        //给人员权限校验一下
        if(!isOrgMemberHavePerm(selectedNodeId)){
            getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的成员权限，请重新选择。", "ReportListPlugin_6","fi-bcm-formplugin",new Object[0]));
            return;
        }
        cacheSelectOrg(selectedNodeId);
        //校验
        if (batchCheckTabs("entity")) {
            return;
        }

        //缓存一下模板
        try {
            Object tmpId = getReportTabInfoManager().getCurrSelectReportTabInfo().getTemplateId();
            setCurrentSelectTempNum(ModelDataProvider.getTemplateModel(tmpId).getNumber());
        }catch (Exception e){
            log.error(e);
        }
        batchRefreshTab();
        //更新流程状态
        updateLabelByKey("entity",true);
        updateMergeFlowStatus(true);

    }


    private boolean isOrgMemberHavePerm(String memId){
        // Root users pass. Otherwise only an explicit NOPERM entry blocks the click; an id absent
        // from the map, or no map at all, lets it through.
        if(Boolean.parseBoolean(getPageCache().get("isroot"))){
            return true;
        }
        Map<String,Integer> permMap = getCachePermMap();
        Integer permNum = null;
        if(permMap!=null){
            permNum = permMap.get(memId);
        }
        return permNum == null || PermEnum.NOPERM.getValue() != permNum;
    }


    private Map<String,Integer> getCachePermMap() {
        //已缓存则直接返回
        if(this.permMap!=null){
            return this.permMap;
        }
        String permMap = getPageCache().get("permMap");
        if(permMap==null){
            return null;
        }
        this.permMap = SerializationUtils.fromJsonString(permMap, Map.class);
        return this.permMap;
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // Restores the filters from the user selection and builds the tree; tips on an empty tree
        // appear only when every filter except catalog and organization is set. The parent builds
        // the tabs only when a postman can be made. Labels are then filled, and the batch save
        // button starts hidden.
        loadF7ByUserSelect();
        refreshOrgTree(null,checkCommonDimMem(false,false));
        if(getReportPostman()!=null){
            super.afterCreateNewData(e);
        }
        refreshLable();
        getView().setVisible(false, WorkBenchButtonEnum.BTN_BATCH_SAVE.getNumber());
    }

    private void refreshLable() {
        // Fills each filter label and the merge status without updating the view per label, then
        // refreshes their shared panel once.
        for(String s:allFilters){
            updateLabelByKey(s,false);
        }
        updateMergeFlowStatus(false);
        getView().updateView("flexpanelap1");
    }

    private void updateMergeFlowStatus(boolean needUpdate) {
        // Shows the organization's merge flow status for the selected currency, and stays blank
        // when filters or the organization are unset or the currency node is not found. DC, EC or
        // the organization's own currency read the entity-currency flow and EC data; any other
        // currency reads the parent-currency flow and PC data. The view is updated only when
        // needUpdate is true.
        String status="";
        Label label = (Label)getView().getControl(MERGESTATUS);
        if(checkCommonDimMem(false)){
            Long modelId = getMemId("model");
            Long sceneId = getMemId("scenario");
            Long yearId = getMemId("year");
            Long periodId = getMemId("period");
            Long currencyId = getMemId("currency");

            String modelNum = MemberReader.findModelNumberById(modelId);
            IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum,DimTypesEnum.CURRENCY.getNumber(),currencyId);
            if(node != IDNumberTreeNode.NotFoundTreeNode){
                Long org = getOrg();
                IDNumberTreeNode treeNode = BcmThreadCache.findNodeById(modelNum,DimTypesEnum.ENTITY.getNumber(),org);
                boolean isDc = Arrays.asList("DC","EC",treeNode.getCurrency()).contains(node.getNumber());
                MergeData mergeData = MergeStatusService.getInstance().getMergeDataByCurrencyNumber(modelId, sceneId, yearId, periodId, org,node.getNumber());
                //组织数据流程状态：
                status= String.format(ResManager.loadKDString("组织数据流程状态：%s", "ReportWorkBenchPlugin_1",
                        "fi-bcm-formplugin",new Object[0]),
                    MergeControlService.getInstance().getFlowName(treeNode,
                        isDc? mergeData.getMergeStatus().getFlow().getStatus():
                            mergeData.getMergeStatus().getPcFlow().getStatus(),
                        (isDc? mergeData.getEcData():mergeData.getPcData()),isDc));
            }
        }
        label.setCustomeStyles("ForeColor:#8594f0");
        label.setText(status);
        if(needUpdate){
            getView().updateView(MERGESTATUS);
        }
    }

    private long getBaseOrg(long selectOrg, long modelId) {
        // Example: organization 200 copied from 100 returns 100. An organization with copy source
        // 0, or one not found, returns itself.
        long baseOrg = selectOrg;
        //有复制来源的组织以来源组织为基准组织
        IDNumberTreeNode node = BcmThreadCache.findNodeById(MemberReader.findModelNumberById(modelId),
                DimTypesEnum.ENTITY.getNumber(), selectOrg);
        if (node != IDNumberTreeNode.NotFoundTreeNode && node.getCopyfromId()!=0L) {
            baseOrg = node.getCopyfromId();
        }
        return baseOrg;
    }

    @Override
    protected void propertyChangedModelUse(List<String> dimKeys) {
        //更改模型时，更新所有维度信息
        String modelId = UserSelectUtil.getF7SelectId(getView(), "model");
        if (modelId == null) {
            getPageCache().put("chooseBackModel", "true");
            getModel().setValue("model", getPageCache().get("KEY_MODEL_ID"));
        } else {
            if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) {
                return;
            }
            getPageCache().put("KEY_MODEL_ID", modelId);

            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
            SingleMemberF7Util.cacheDimPrem(getPageCache(), Long.valueOf(modelId), dimKeys);
            //支持清除模板分类
            dimKeys.add("config");
            Map<String, String> userselectMap = UserSelectUtil.getUserSelectMapById(modelId, "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel,config", getApplicationType(), dimKeys);
            getModel().beginInit();
            for (String key : dimKeys) {
                // With no saved selection, each real dimension is cleared; config is skipped
                // because it is not a field.
                if (userselectMap.isEmpty()) {
                    if(!"config".equals(key)) {
                        getModel().setValue(key, null);
                    }
                    continue;
                }
                if("config".equals(key)){
                    // Empty or unparsable config text clears the template catalog.
                    String configJsonStr = userselectMap.get(key);
                    boolean flag = true;
                    if(StringUtils.isNotEmpty(configJsonStr)){
                        try {
                            JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
                            getModel().setValue("templatecatalog", LongUtil.toLong(jsonObject.get("templatecatalog")));
                            flag = false;
                        }catch (Exception e){
                            //ignore
                        }
                    }
                    if(flag){
                        getModel().setValue("templatecatalog", null);
                    }
                }else{
                    // A stored 0 means no member and becomes null.
                    getModel().setValue(key, ("0".equals(userselectMap.get(key)) ? null : userselectMap.get(key)));

                }
            }
            getModel().endInit();
            // config is taken out again before redrawing, because it has no control of its own;
            // the catalog is redrawn separately.
            dimKeys.remove("config");
            //刷新F7视图
            for (String key : dimKeys) {
                getView().updateView(key);
            }
            getView().updateView("templatecatalog");
        }
        UserSelectUtil.saveUserSelectWhenModelChange(getView(), modelId);

    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // refreshLeftTree decides whether the change rebuilds the tree and labels; flag decides
        // whether the tabs refresh. Model, scenario, year, period, currency and scheme do both.
        // The catalog saves the choice and refreshes the tabs without the tree. Report status
        // refreshes the tabs only when no unsaved-tab prompt was raised. Other fields do neither.
        super.propertyChanged(e);
        //更新标签
        String name = e.getProperty().getName();
        boolean flag = true;
        boolean refreshLeftTree = true;
        switch (name) {
            case "model":
                // A copy of dimKeys plus cslscheme, so the static list stays unchanged when config
                // is added and removed.
                List<String> dims = new ArrayList<>(16);
                dims.addAll(dimKeys);
                dims.add("cslscheme");
                propertyChangedModelUse(dims);
                break;
            case "currency":
            case "period":
            case "year":
            case "scenario":
                break;
            case "templatecatalog":
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                if (newValue != null) {
                    savetUserSelectWhenOtherChange("templatecatalog", new UserSelectModel());
                }
                updateLabelByKey(name, true);
                refreshLeftTree = false;
                break;
            case "cslscheme":
                // Changing the scheme forgets the selected organization in the page cache and in
                // the saved user selection, so the rebuilt tree falls back to its default choice.
                getPageCache().remove(SELECTORGS);
                getPageCache().remove(ENTITYSELECTED_NODE_ID);
                UserSelectServiceHelper.setEntity(getUserId(), getModelId(), null);
                break;
            case REPORT_STATUS:
                refreshLeftTree = false;
                flag = !batchCheckTabs(REPORT_STATUS);
                break;
            default:
                refreshLeftTree = false;
                flag = false;
                break;
        }
        if (refreshLeftTree) {
            // The model's choice is saved in propertyChangedModelUse, so only other fields are
            // saved here, and only when the new value is set.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null && !"model".equals(name)) {
                savetUserSelectWhenOtherChange(name, new UserSelectModel());
            }
            updateLabelByKey(name, true);
            refreshOrgTree(null,checkCommonDimMem(false,false));
            updateLabelByKey("entity",true);
            updateMergeFlowStatus(true);
        }
        if (flag) {
            batchRefreshTab();
        }
    }


     @Override
     protected void showF7Form() {
         // Applies a pending change after the user agreed to close the dirty tabs. For report
         // status or organization, the postman is cleared and the tabs rebuilt; an organization
         // change also refreshes the organization and merge labels. The pending key is cleared for
         // any non-empty key.
         String s= getPageCache().get(PAGECACHE_CHANGEVALUEKEY);
         if(StringUtils.isNotEmpty(s)  ){
             if(REPORT_STATUS.equals(s) || "entity".equals(s) ){
                 postman = null;
                 refreshReportFlex();
                 if("entity".equals(s)){
                     updateLabelByKey(s,true);
                     updateMergeFlowStatus(true);
                 }
             }
             getPageCache().remove(PAGECACHE_CHANGEVALUEKEY);
         }
     }

    @Override
    protected void fallBackChange() {
        // Undoes a pending change after the user said No or jumped to a tab, using the filter
        // snapshot taken when the postman was last built. For the organization, the previous node
        // is found in the cached tree JSON, then clicked, checked, focused, expanded and cached
        // again. For report status, the old values are written back joined by commas. Without a
        // snapshot, or for the organization without a cached tree, it returns early.
        String s = getPageCache().get(PAGECACHE_CHANGEVALUEKEY);
        if (StringUtils.isNotEmpty(s)) {
            WorkBenchContext context = getOldWorkBenchContext();
            if(context==null){
                return;
            }
            if ("entity".equals(s)) {
                String tree = getPageCache().get(TREEVIEW_ENTITY);
                if (StringUtils.isEmpty(tree)) {
                    return;
                }
                TreeNode root = SerializationUtils.fromJsonString(tree, TreeNode.class);
                String selectOrg = Long.toString(context.getSelectOrg());
                List<TreeNode> nodes = SearchUtil.seekChildrenIf(root, p -> p.getId().equals(selectOrg));
                if (CollectionUtils.isNotEmpty(nodes)) {
                    TreeNode node = nodes.get(0);
                    TreeView orgTreeView = (TreeView) getControl(TREEVIEW_ENTITY);
                    orgTreeView.treeNodeClick(node.getParentid(), node.getId());
                    orgTreeView.checkNode(node);
                    orgTreeView.focusNode(node);
                    SearchUtil.expand(node.getParentid(), orgTreeView, root);
                    cacheSelectOrg(selectOrg);
                }
                updateLabelByKey("entity", true);
                updateMergeFlowStatus(true);
            } else if ("reportstatus".equals(s)) {
                List<String> status = context.getStatus();
                String oldValue = "";
                if (CollectionUtils.isNotEmpty(status)) {
                    oldValue = String.join(",", status);
                }
                getModel().beginInit();
                getModel().setValue("reportstatus", oldValue);
                getModel().endInit();
                getView().updateView("reportstatus");
            }
            getPageCache().remove(PAGECACHE_CHANGEVALUEKEY);
        }
    }

    private void cacheSelectOrg(String selectOrg){
        //缓存选中的组织
        UserSelectServiceHelper.setEntity(getUserId(), getModelId(), selectOrg);
        List<String> selectnodes = new ArrayList<>(16);
        if(getPageCache().get(SELECTORGS)!=null){
            selectnodes = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
        }
        selectnodes.remove(selectOrg);
        selectnodes.add(selectOrg);
        getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        getPageCache().put(ENTITYSELECTED_NODE_ID, selectOrg);
    }

    private void loadF7ByUserSelect() {
        // Sets the model from the user's last selection, then restores scenario, year, period and
        // currency from the saved selection. A member is restored only when the selection belongs
        // to the same model, the member still exists in that model and the user has some
        // permission on it. A failing dimension is logged and skipped. The saved config JSON
        // restores the template catalog, and in consolidation applications the default scheme is
        // applied afterwards.
        String modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model");
        if (StringUtils.isEmpty(modelId)) {
            getPageCache().put("KEY_MODEL_ID", null);
            getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。", "AbstractBaseListPlugin_5", "fi-bcm-formplugin"));
        } else {
            getModel().setValue("model", modelId);
            getPageCache().put("KEY_MODEL_ID", modelId);


            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), getApplicationType());
            List<String> dimensions = new ArrayList<>(10);


            // Each dimension needs its dimension id, member model and leaf flag fields for the
            // permission check below.
            for (String key : dimKeys) {
                dimensions.add(UserSelectUtil.getDimensionByKey(key));
                dimensions.add(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                dimensions.add(key + ".isleaf");
            }
            //增加获取模板分类
            dimensions.add("config");

            String selectFields = UserSelectUtil.buildOtherSelectFileds(dimensions);
            ApplicationTypeEnum application = ModelUtil.queryApp(getView());
            DynamicObject userSelect = UserSelectUtil.getUserSelectDynamicObject(selectFields, application);
            // A saved selection of another model is not applied; only the model value set above
            // stays.
            if (userSelect == null || !modelId.equals(userSelect.getString("model"))) {
                return;
            }
            PermissionService permSerivce = PermissionServiceImpl.getInstance(LongUtil.toLong(modelId));
            getModel().beginInit();
            for (String key : dimKeys) {
                try {
                    Long memberId = userSelect.getLong(key);
                    //成员在当前体系下不存在或无权限时不默认带出
                    if (memberId != 0L) {
                        SysDimensionEnum dim = SysDimensionEnum.getEnumByLowerCaseNumber(key);
                        if (QueryServiceHelper.exists(dim.getMemberTreefrom(),
                            QFilter.of("model = ? and id = ?", Long.valueOf(modelId), memberId).toArray())) {
                            Long dimensionId = userSelect.getLong(UserSelectUtil.getDimensionByKey(key));
                            String membermodelId = userSelect.getString(UserSelectUtil.getDimensionByKey(key) + ".membermodel");
                            if (!permSerivce.isAllNoPerm(dimensionId, membermodelId, Lists.newArrayList(memberId))) {
                                getModel().setValue(key, memberId);
                                getPageCache().put(key, String.valueOf(memberId));
                            }
                        }
                    }
                } catch (Exception e) {
                    log.error(String.format("Model %1$s userSelect get dim %2$s error", modelId, key));
                }
            }
            String configJsonStr = userSelect.getString("config");
            if(StringUtils.isNotEmpty(configJsonStr)){
                try {
                    JSONObject jsonObject = JSONObject.parseObject(configJsonStr);
                    getModel().setValue("templatecatalog", LongUtil.toLong(jsonObject.get("templatecatalog")));
                }catch (Exception e){
                    //ignore
                }
            }
            getModel().endInit();
            if(isCM()){
                //组织视图刷新
                CslSchemeUtils.setDefaultCslSchemeValue(modelId,false,getView());
            }
        }
    }

    protected void refreshOrgTree(Long modelId,boolean isShowTips) {
        // Builds the tree for the model (taken from the field when null) only in report
        // applications or when a scheme is set. When the root has children, the first child is
        // opened, the root hidden, a node chosen by findCacheNode and its id cached, earlier
        // choices expanded, and both the tree JSON and the TreeModel cached. Otherwise the tree
        // and the organization caches are cleared; with isShowTips, unset filters throw first,
        // else a no-permission tip appears.
        boolean isClear = true;
        TreeView tree = (TreeView) (getControl(TREEVIEW_ENTITY));
        if (modelId == null) {
            DynamicObject dyo = (DynamicObject) getModel().getValue("model");
            if (dyo != null) {
                modelId = dyo.getLong("id");
            }
        }
        if (modelId != null) {
            if(isRPT() || getModel().getValue("cslscheme")!=null){
                OrgTreeNode root = (OrgTreeNode)this.initOrgTree(modelId, "", false,true);
                if (root != null && CollectionUtils.isNotEmpty(root.getChildren())) {
                    // Display names gathered in ThreadCache under orgrealnames are copied to the
                    // page cache so getRealOrgName can read them in later requests.
                    Map<String, String> treeCacheMap = (Map) ThreadCache.get("orgrealnames", HashMap::new);
                    //给缓存刷入初始化树节点的名称
                    getPageCache().put("orgrealnames", ObjectSerialUtil.toByteSerialized(treeCacheMap));
                    TreeBuilder.setOpen((ITreeNode) root.getChildren().get(0));
                    tree.setRootVisible(false);
                    isClear = false;
                    TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel(root);
                    TreeNode realroot = treemodel.buildEntryTree(tree);
                    TreeNode selectnode = findCacheNode((AbstractTreeNode) root);
                    tree.focusNode(selectnode);
                    // 选中的组织ID
                    getPageCache().put("entityselectedNodeId", selectnode.getId());
                    expandAllSelected(treemodel, tree);
                    getPageCache().put(TREEVIEW_ENTITY, SerializationUtils.toJsonString(realroot));
                    //缓存一下当前获取选中组织树形结构
                    treemodel.ache2page(getPageCache(), CACHE_TREEORG);
                }
            }
        }

        if (isClear) {
            tree.deleteAllNodes();
            getPageCache().remove(ENTITYSELECTED_NODE_ID);
            getPageCache().remove(SELECTORGS);
            getPageCache().remove(CACHE_TREEORG);
            getPageCache().remove(TREEVIEW_ENTITY);
            getPageCache().remove("orgrealnames");
            if(isShowTips){
                checkCommonConditions(false);
                getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin"));
            }
        }
    }

    private TreeNode findCacheNode(AbstractTreeNode<Object> root){
        // Chooses the node to select: the cached node id; else an organization passed in the open
        // parameters, if it exists and the user has some permission on it; else the user's saved
        // organization. The choice is appended to the selected list. Null or the root id selects
        // the root's first child. Otherwise a breadth-first search returns the matching node with
        // its leaf flag, or falls back to the root with parent 0.
        String selectnode = getPageCache().get(ENTITYSELECTED_NODE_ID);
        if(StringUtils.isEmpty(selectnode) ){
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            //参数中带有组织时，优先选中该组织
            if(customParams.get("lefttreetype")!=null && customParams.get("entity")!=null){
                long orgId = OpenReportListHelper.getIdFromParams("entity",customParams);
                long modelId = getModelId();
                //查看该组织是否有权限
                if(MemberReader.findEntityMemberById(modelId,orgId) != IDNumberTreeNode.NotFoundTreeNode
                    && !PermissionServiceImpl.getInstance(modelId).isAllNoPerm(
                        MemberReader.getDimensionIdByNum(modelId, DimTypesEnum.ENTITY.getNumber()),
                        "bcm_entitymembertree", Collections.singleton(orgId))){
                    selectnode = Long.toString(orgId);
                }
            }else{
                selectnode = GuidePageUtils.getUserSelectOrg(getView(), getUserId(), getModelId(),false,false);
            }
        }
        List<String> selects;
        if(getPageCache().get(SELECTORGS)!=null){
            selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            selects.remove(selectnode);
            selects.add(selectnode);
        }else{
            selects = new ArrayList<>(16);
            selects.add(selectnode);
        }
        getPageCache().put(SELECTORGS,ObjectSerialUtil.toByteSerialized(selects));
        if(selectnode == null || selectnode.equals(root.getId())){
            //这里需要是该组织下的组织集合 选中第一个
            if(CollectionUtils.isNotEmpty(root.getChildren())){
                AbstractTreeNode firstTreeNode = (AbstractTreeNode) root.getChildren().get(0);
                return new TreeNode(firstTreeNode.getParent().getId(), firstTreeNode.getId(), firstTreeNode.getName());
            }
            return new TreeNode("0",root.getId(),root.getName());
        }
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            List<ITreeNode<Object>> children = node.getChildren();
            if (node.getId().equals(selectnode)) {
                boolean isleaf = children==null || children.isEmpty();
                TreeNode result = new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                result.setLeaf(isleaf);
                return result;
            }
            if (!children.isEmpty()) {
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        return new TreeNode("0",root.getId(),root.getName());
    }


    private Pair<String, String> findTreeTextById(AbstractTreeNode<Object> root,String selectnode){
        // Breadth-first search for the node. It returns the node's name and a parent label; the
        // label stays empty when there is no parent or the parent's id is root. A node that is not
        // found gives two empty strings.
        Queue<ITreeNode<Object>> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            ITreeNode<Object> node = queue.poll();
            List<ITreeNode<Object>> children = node.getChildren();
            if (node.getId().equals(selectnode)) {
                String parentName="";
                if(node.getParent()!=null && !node.getParent().getId().equals("root")){
                    parentName = String.format(ResManager.loadKDString("父级组织：%s", "ReportWorkBenchPlugin_0",
                        "fi-bcm-formplugin", new Object[0]),node.getParent().getName());
                }
                return Pair.onePair(node.getName(), parentName);
            }
            if (!children.isEmpty()) {
                for (ITreeNode<Object> child : children) {
                    queue.add(child);
                }
            }
        }
        return Pair.onePair("", "");

    }

    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView){
        // For each remembered organization found in the tree, every ancestor below the root is
        // expanded by walking parent links. For the path root, A, B, C, selecting C expands B and
        // then A.
        if(getPageCache().get(SELECTORGS)!=null){
            List<String> selects = (List) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SELECTORGS));
            if(treemodel.getRoot() instanceof OrgTreeNode){
                OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
                for(String nodeid:selects){
                    OrgTreeNode node = (OrgTreeNode) treemodel.searchByNodeId(nodeid);
                    if(node!=null && node.getId() != null && !node.getId().equals(root.getId())){
                        String parentid = node.getParent().getId();
                        while (!parentid.equals(root.getId())) {
                            treeView.expand(parentid);
                            node = (OrgTreeNode)node.getParent();
                            parentid = node.getParent().getId();
                        }
                    }
                }
            }
        }
    }



    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches dialog results by action id. Null data, as from a cancelled dialog, ends
        // here. Ids not listed set flag and go to the parent. The batch button ids receive a
        // serialized map that getReturnData decodes.
        String actionId = e.getActionId();
        Object data = e.getReturnData();
        if (data == null) {
            return;
        }
        DynamicObject modelDy = (DynamicObject)this.getModel().getValue("model");//体系
        DynamicObject sceneDy = (DynamicObject)this.getModel().getValue("scenario");//情景
        DynamicObject yearDy = (DynamicObject)this.getModel().getValue("year");//年
        DynamicObject periodDy = (DynamicObject)this.getModel().getValue("period");//期间
        IDNumberTreeNode orgTreeNode = getSelectOrgTreeNode();
        boolean flag = false;
        switch (actionId) {
            case "bcm_searchreport":
                // The search dialog returns the serialized key of the tab to activate.
                String tabKey = (String)ObjectSerialUtil.deSerializedBytes(data.toString());
                selectRealReportTab(tabKey);
                break;
            case "convert_confirm":
                ReportConvertParam convertParam = (ReportConvertParam) data;
                List<Pair<Long, String>> cvtPaths = convertParam.getCvtPath();
                // Conversion needs a selected organization, and the paths are narrowed to its year
                // and period by ConvertServiceHelper. For a single-organization scope without an
                // exchange rate, the context is stored as a big object and a confirmation asks
                // whether to continue; confirmCallBack then creates the task. Otherwise the task
                // is created directly.
                if (orgTreeNode == IDNumberTreeNode.NotFoundTreeNode) {
                    return;
                }
                Long yearId = yearDy.getLong("id");
                Long periodId = periodDy.getLong("id");
                Pair<Long, String> entity = Pair.onePair(orgTreeNode.getId(), orgTreeNode.getNumber());
                List<Pair<Long, String>> nowPaths = ConvertServiceHelper.getCurrectCvtPath(cvtPaths, entity.p1, yearId, periodId);
                ExecuteContext covertCtx = ReportMergeTaskHelper.getReportCovertContext(
                    Pair.onePair(modelDy.getLong("id"), modelDy.getString("number")),
                    Pair.onePair(sceneDy.getLong("id"), sceneDy.getString("number")),
                    Pair.onePair(yearId, yearDy.getString("number")),
                    Pair.onePair(periodId, periodDy.getString("number")),
                    entity);
                covertCtx.setNowPaths(nowPaths);
                covertCtx.setCvtScope(convertParam.getCvtScope());
                if(ConvertServiceHelper.isSingleOrgConvert(convertParam.getCvtScope()) && ConvertUtil.checkFromReportAndNoExchange(covertCtx)){
                    this.getView().showConfirm(ResManager.loadKDString("没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？", "ReportConvertPlugin_4", "fi-bcm-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("confirm_continuebizrule", this));
                    getPageCache().putBigObject("covertctx", ObjectSerialUtil.toByteSerialized(covertCtx));
                    break;
                }
                ReportMergeTaskHelper.createTask(this, covertCtx, "2");

                break;
            case "mergeTaskCloseBack":
                String yearNum = yearDy.getString("number");
                String periodNum = periodDy.getString("number");

                // The merge result is taskinfo JSON whose data holds success, orgName,
                // isContainNotMergeMember, the merged template numbers in successTmp and, on
                // failure, the numbers of templates that could not be merged. Success shows a
                // notice; failure lists each number with the reason. Both outcomes log a variant
                // that mentions members not taking part in the merge.
                String taskInfoJson = (String)((Map<String,Object>)data).get("taskinfo");
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);

                String orgName = taskInfo.getJSONObject("data").getString("orgName");
                boolean isContainNotMergeMember = taskInfo.getJSONObject("data").getBoolean("isContainNotMergeMember");
                JSONArray successTmpArray = taskInfo.getJSONObject("data").getJSONArray("successTmp");
                String successTmpNumberJoin = String.join(" ", successTmpArray.toJavaList(String.class));

                if (taskInfo.getJSONObject("data").getBoolean("success")) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("按报表合并汇总完成。", "ReportListPlugin_106", "fi-bcm-formplugin"));
                    if (isContainNotMergeMember) {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功, 包含不参与合并的数据。", "ReportListPlugin_167", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, successTmpNumberJoin}));
                    } else {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总成功。", "ReportListPlugin_128", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, successTmpNumberJoin}));
                    }
                } else {
                    JSONArray numberArray = taskInfo.getJSONObject("data").getJSONArray("number");
                    StringBuilder allErrorMsg = new StringBuilder();
                    numberArray.forEach(s -> allErrorMsg.append(s).append(":").append(ResManager.loadKDString("编制状态为“编制完成”或“已上报”，不可合并。", "ReportListPlugin_109", "fi-bcm-formplugin")).append("\r\n"));
                    String msg = ResManager.loadKDString("按报表合并汇总，存在未汇总的模板详情。", "ReportListPlugin_108", "fi-bcm-formplugin");
                    this.getView().showMessage(msg, allErrorMsg.toString(), MessageTypes.Default);
                    String errorTmpNumberJoin = String.join(" ", numberArray.toJavaList(String.class));
                    if (isContainNotMergeMember) {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败, 包含不参与合并的数据。", "ReportListPlugin_166", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, errorTmpNumberJoin}));
                    } else {
                        this.writeMultiLangLog(new OpNameMultiLangEnumBridge("按表合并汇总", "ReportListPlugin_127", "fi-bcm-formplugin", "reportmerge"),
                                new OPDescMultiLangEnumBridge("%1$s %2$s %3$s 模板：%4$s 按表合并汇总失败。", "ReportListPlugin_129", "fi-bcm-formplugin",
                                        new String[]{yearNum, periodNum, orgName, errorTmpNumberJoin}));
                    }
                }
                break;
            case "calculateTaskCloseBack":
            case "convertTaskCloseBack":
                // Calculation and conversion tasks share this branch. The action id picks the
                // localized name and the English operation key. The message prefix is
                // scenario|year|period|org, with org empty when no organization is selected.
                String opName = actionId.equals("convertTaskCloseBack") ?
                        ResManager.loadKDString("折算", "ReportListPlugin_65", "fi-bcm-formplugin") :
                        ResManager.loadKDString("计算", "ReportListPlugin_66", "fi-bcm-formplugin");

                String taskInfoJson1 = (String)((Map<String,Object>)data).get("taskinfo");
                JSONObject taskInfo1 = JSONObjectUtil.parseObjectOrder(taskInfoJson1);
                String orgNum = "";
                if (orgTreeNode != IDNumberTreeNode.NotFoundTreeNode) {
                    orgNum = orgTreeNode.getNumber();
                }
                StringBuilder tips = new StringBuilder(String.format("%1$s|%2$s|%3$s|%4$s： ",
                        sceneDy.getString("number"),
                        yearDy.getString("number"),
                        periodDy.getString("number"),
                        orgNum));
                String opName_En = actionId.equals("convertTaskCloseBack") ?   "covert": "calculate";
                if (taskInfo1.getJSONObject("data").getBoolean("success")) {
                    tips.append(String.format(ResManager.loadKDString("报表%s成功。","ReportListPlugin_67","fi-bcm-formplugin",new Object[0]),opName));
                    getView().showSuccessNotification(tips.toString());
                    this.writeMultiLangLog(new OpNameMultiLangEnumBridge("报表%s", "ReportListPlugin_68", "fi-bcm-formplugin", opName_En),
                            new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s成功。", "ReportListPlugin_671", "fi-bcm-formplugin",
                                    new String[]{sceneDy.getString("number"), yearDy.getString("number"), periodDy.getString("number"), orgNum, opName}));
                } else {
                    String msg = taskInfo1.getJSONObject("data").getString("msg");
                    getView().showMessage(String.format(ResManager.loadKDString("报表%s存在问题", "ReportListPlugin_64", "fi-bcm-formplugin", new Object[0]),opName),msg, MessageTypes.Default);
                    this.writeMultiLangLog(new OpNameMultiLangEnumBridge("报表%s失败。", "ReportListPlugin_69", "fi-bcm-formplugin", opName_En),
                            new OPDescMultiLangEnumBridge("%1$s|%2$s|%3$s|%4$s： 报表%5$s失败。", "ReportListPlugin_691", "fi-bcm-formplugin",
                                    new String[]{sceneDy.getString("number"), yearDy.getString("number"), periodDy.getString("number"), orgNum, opName}));
                }
                break;
            case "rpaexecuteparam":
                //打开rpa配置
                if ("Start_RPA_OK".equals(data)) {
                    getView().showSuccessNotification(ResManager.loadKDString("报表机器人启动成功。", "ISRpaExecuteParamPlugin_9", "fi-bcm-formplugin"));
                }
                break;
            //批量操作回调
            case "btn_bat_mergesum":
                execMergeByTemplate(getReturnData(data));
                break;
            case "btn_batch_save":
                batchSave(getReturnData(data));
                break;
            case "btn_batch_saveversion":
                batchSaveVersion(getReturnData(data));
                break;
            case "btn_bat_datacollect":
                batchDataCollect(getReturnData(data));
                break;
            case "btn_bat_checkupchk":
                batchCheckUpChk(getReturnData(data));
                break;
            case "btn_allcomplete":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.COMPLETE);
                break;
            case "btn_allweaving":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.UNWEAVE);
                break;
            case "btn_allcommit":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.COMMIT);
                break;
            case "btn_allback":
                batchUpdateReportStatus(getReturnData(data), ReportStatusEnum.BACK);
                break;
            case "btn_bat_delete":
                batchDelReportRecord(getReturnData(data));
                break;
            default:
                flag = true;
                break;
        }
        if(flag){
            super.closedCallBack(e);
        }

    }

    private Map<String, Object> getReturnData(Object data)  {
        // Decodes the serialized map returned by the batch selection dialog; null gives an empty
        // map.
        if (data != null) {
            return (Map<String, Object>) ObjectSerialUtil.deSerializedBytes(data.toString());
        } else {
            return new HashMap<>(16);
        }
    }


    /**
     * 批量保存表样数据版本
     *
     * @param paramMap
     */
    private void batchSaveVersion(Map<String, Object> paramMap) {
        // Only chosen tabs that already have a report record are versioned; when none has one, a
        // tip is shown. The version number and name come from the dialog map. A failure is logged
        // and written as a failed operation entry instead of being thrown.
        Set<String> selectTabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        if (CollectionUtils.isNotEmpty(selectTabs)) {
            Set<Long> reports = new HashSet<>(16);
            getReportTabInfoManager().getTabs().forEach(t -> {
                if (selectTabs.contains(t.getTabKey()) && t.getReportId() != null) {
                    reports.add(LongUtil.toLong(t.getReportId()));
                }
            });
            if (CollectionUtils.isEmpty(reports)) {
                getView().showTipNotification(ResManager.loadKDString("选定的报表没有编制记录，无法保存为版本。", "CslReportProcessPlugin_300", "fi-bcm-formplugin"));
                return;
            }
            try {
                WorkBenchContext context = getSimpleWorkBenchContext();
                context.setReports(reports);
                Set<String> tempNums = ReportVersionDataHandle.saveReportVersions(context,
                        (String) paramMap.get("versionnumber"), paramMap.get("versionname"));
                showEndOperateTips(WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getText());
                writeMultiLangLog(
                        OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getBridge(), WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber()),
                        new OPDescMultiLangEnumBridge("%1$s,%2$s,%3$s,%4$s,%5$s,%6$s,%7$s 保存为版本:%8$s", "ReportVersionBaseDataPlugin_3", "fi-bcm-formplugin",
                                OPDescMultiLangEnumBridge.genObjectBridgeArgs(context.getScenariodNum(),
                                        context.getFyNum(), context.getPeriodNum(), context.getSelectOrgTreeNode().getNumber(), String.join(",", tempNums), "", paramMap.get("versionname"))));
            } catch (Exception e) {
                log.error(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
                writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getBridge(), WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getNumber()),
                        new OPDescMultiLangEnumBridge("%s失败。", "ReportWorkBenchPlugin_24", "fi-bcm-formplugin", new String[]{WorkBenchButtonEnum.BTN_BATCH_SAVEVERSION.getText()}));
            }

        }
    }

    /**
     * 批量报表保存
     *
     * @param paramMap
     */
    private void batchSave(Map<String, Object> paramMap) {
        // For each chosen tab with a cached page id, finds the child report view and calls
        // syncDataAndSave on its first CslReportProcessPlugin; anyMatch stops after that plugin.
        // sendFormAction then pushes the child's updates. Afterwards the report ids of the chosen
        // tabs are refreshed.
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        if (CollectionUtils.isNotEmpty(tabs)) {
            for (ReportTabInfo page : getReportTabInfoManager().getTabs()) {
                if (tabs.contains(page.getTabKey())) {
                    Object pageid = page.getListRecordInfo().get("pageId");
                    if (pageid != null) {
                        //获取子页面的IFormView
                        IFormView view = this.getView().getView(pageid.toString());
                        if (view != null) {
                            FormViewPluginProxy pluginProxy = view.getService(FormViewPluginProxy.class);
                            pluginProxy.getPlugIns().stream().anyMatch(e -> {
                                if (CslReportProcessPlugin.class.isAssignableFrom(e.getClass())) {
                                    ((CslReportProcessPlugin) e).syncDataAndSave();
                                    return true;
                                }
                                return false;
                            });
                            this.getView().sendFormAction(view);
                        }
                    }
                }
            }
            refreshStatusReportTabs(tabs, WorkBenchButtonEnum.BTN_BATCH_SAVE);
            showEndOperateTips(WorkBenchButtonEnum.BTN_BATCH_SAVE.getText());
        }
    }

    /**
     * 批量勾稽检查
     * @param paramMap
     */
    private void batchCheckUpChk(Map<String, Object> paramMap) {
        // Builds a check context for the selected organization and templates; in DC mode the
        // organization's own currency replaces the selected one. Each template becomes an unsaved
        // report row for that organization. Results are keyed by (org id, template id): FAIL,
        // SUCCESS and NOFORMULA are logged and removed from the log map, and templates left over
        // are logged as failed. If the check throws, all templates are logged as failed and the
        // message is thrown again.
        List<Long> selectTemplats = getSelectTemplats(paramMap);
        if(CollectionUtils.isEmpty(selectTemplats)){
            return;
        }
        WorkBenchContext context = getSimpleWorkBenchContext();
        IDNumberTreeNode treeNode = context.getSelectOrgTreeNode();
        String fyNum = context.getFyNum();
        String periodNum = context.getPeriodNum();
        ICalContext ctx = new CalContext(context.getModelNum(),treeNode.getNumber(),fyNum,periodNum,context.getScenariodNum(),context.getCurrencyTreeNode().getNumber());
        if(context.isDC()){
            ctx.setProperty("currency",treeNode.getCurrency());
        }
        ctx.setProperty("originalOrgId",treeNode.getId());
        ctx.setProperty("reporttype", CHKReportType.NORMALREPORT.getSign());
        DynamicObjectCollection dyos = ReportRecordUtil.getTemplateDyos(context.getModelId(), selectTemplats);
        String templateNumbers = dyos.stream()
                .map(r->r.getString("number"))
                .collect(Collectors.joining(","));
        Map<String, List<String>> chklogMessageMap = getChklogMessageMap(dyos);
        ctx.setProperty("batchChkTmp", templateNumbers);
        ctx.setProperty("cslSchemeId",getMemId("cslscheme"));
        DynamicObjectCollection reportlist = new DynamicObjectCollection();
        for (DynamicObject selectTemplat : dyos) {
            DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("bcm_reportentity");
            dyn.set("entity", treeNode.getId());
            dyn.set("template", selectTemplat);
            reportlist.add(dyn);
        }
        ctx.setProperty("selecttemplatelist", reportlist);
        ctx.setProperty("clickCheck", true);

        Map<Pair<Long, Long>, CheckResultenum> result;
        try {
            result = ChkCheckServiceHelper.check(ctx, true);
        }catch (Exception e){
            chklogMessageMap.forEach((k,v)->{
                writeChkLog(v,CheckResultenum.FAIL,fyNum,periodNum);
            });
            throw new KDBizException(e.getMessage());
        }
        result.forEach((k,v)->{

            if((v.getIndex() == CheckResultenum.FAIL.getIndex()
                    || v.getIndex() == CheckResultenum.SUCCESS.getIndex()
                    || v.getIndex() == CheckResultenum.NOFORMULA.getIndex())
                    && writeChkLog(chklogMessageMap.get(k.p1+"|"+k.p2),v,fyNum,periodNum)){
                chklogMessageMap.remove(k.p1+"|"+k.p2);
            }
        });
        chklogMessageMap.forEach((k,v)->{
            writeChkLog(v,CheckResultenum.FAIL,fyNum,periodNum);
        });
        getView().showSuccessNotification(ResManager.loadKDString("勾稽检查完成。", "ReportListPlugin_25", "fi-bcm-formplugin"));

    }

    private boolean writeChkLog(List<String> msgList,CheckResultenum checkResultenum,String fyNum,String periodNum) {
        // msgList holds the org name, template number and template name in that order. It returns
        // false without logging when the list is empty or null, so the caller keeps the entry for
        // the final failure log.
        if (CollectionUtils.isNotEmpty(msgList)) {
            String orgName = msgList.get(0);
            String number = msgList.get(1);
            String name = msgList.get(2);
            if(checkResultenum == CheckResultenum.FAIL){
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin","checkUp");
                this.writeSuccessLog(opName, String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查失败", "ReportListPlugin_159", "fi-bcm-formplugin",new Object[0]), fyNum, periodNum, orgName, number,name));
            }
            if(checkResultenum == CheckResultenum.SUCCESS ||  checkResultenum == CheckResultenum.NOFORMULA){
                OpNameMultiLangEnumBridge opName = new OpNameMultiLangEnumBridge("勾稽检查", "ReportListPlugin_26", "fi-bcm-formplugin","checkUp");
                this.writeSuccessLog(opName, String.format(ResManager.loadKDString("%1$s %2$s %3$s %4$s %5$s,勾稽检查成功","ReportListPlugin_160","fi-bcm-formplugin",new Object[0]), fyNum, periodNum, orgName, number,name));

            }
            return true;
        }
        return false;
    }

    /**
     * 构建勾稽检查日志信息
     * @param dyos
     * @return
     */
    private Map<String, List<String>> getChklogMessageMap(DynamicObjectCollection dyos) {
        // Keys are orgId|templateId, the same format used to read the check results. LinkedHashMap
        // keeps template order for the final failure logs.
        Map<String, List<String>> map = new LinkedHashMap<>(16);
        IDNumberTreeNode treeNode = getSelectOrgTreeNode();
        String orgName = getRealOrgName(treeNode);
        dyos.forEach(d->{
            List<String> list = new ArrayList<>();
            list.add(orgName);
            list.add(d.getString("number"));
            list.add(d.getString("name"));
            map.put(treeNode.getId()+"|"+d.getString("id"),list);

        });
       return map;
    }

    private void batchDelReportRecord(Map<String, Object> paramMap) {
        // Deletes the report records of the chosen tabs' templates for the current context and
        // shows the result for each one. The report ids of those tabs are then cleared.
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        if(CollectionUtils.isNotEmpty(tabs)){
            WorkBenchContext context = getSimpleWorkBenchContext();
            context.setTabs(getReportTabInfoManager().getTabs());
            List<Long> selectTemplats = ReportWorkBenchUtil.getIdsBySelectTabs(context.getTabs(), tabs, true);
            ShowOperationMsgUtil.showOperationResultMulti(ReportWorkBenchUtil.delReportRecord(new HashSet<>(selectTemplats), context, getView(), log),
                WorkBenchButtonEnum.BTN_BAT_DELETE.getText(),getView(),null);
            refreshStatusReportTabs(tabs,WorkBenchButtonEnum.BTN_BAT_DELETE);
        }
    }

    /**
     * 按报表批量将报表状态修改为编制完成、未编制、已上报、已打回状态
     *
     * @param paramMap
     * @param statusEnum
     */
    private void batchUpdateReportStatus(Map<String, Object> paramMap, ReportStatusEnum statusEnum) {
        // Sends one status change for all chosen templates, using the copy source organization
        // when the selected one has one. The template map uses the id text as key and the id as
        // value. Operation logs come back from the call. Afterwards tab ids are refreshed only for
        // COMPLETE; for other statuses only the status tabs update.
        Long modelId = getMemId("model");
        Long sceneId = getMemId("scenario");
        Long yearId = getMemId("year");
        Long periodId = getMemId("period");
        Long currencyId = getMemId("currency");
        Long cslId = getMemId("cslscheme");
        IDNumberTreeNode node = getSelectOrgTreeNode();
        Long orgId  = node.getCopyfromId()!=0L?node.getCopyfromId():node.getId();
        Set<String> tabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        List<Long> templates = ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), tabs, true);
        Map<String, Long> templateReports = new HashMap<>(16);
        templates.forEach(id -> {
            templateReports.put(Long.toString(id), id);
        });
        Map<String, Object> paramForEPM = ReportRecordUtil.getReportParamForEPM(modelId, yearId, sceneId, periodId,
                currencyId, orgId, cslId, templateReports, false);
        paramForEPM.put("Status", statusEnum.status());

        Map<String, Object> result = ReportRecordUtil.executeReportStatusToEPM(paramForEPM);
        String opName = (String) result.get("opName");
        OperationLogUtil.batchWriteOperationLog(opName, (List) result.get("opDescriptions"), modelId, getBizEntityNumber(), false);

        refreshStatusReportTabs(tabs,ReportStatusEnum.COMPLETE==statusEnum?WorkBenchButtonEnum.BTN_ALLCOMPLETE:null);
        showEndOperateTips(opName);
    }

    private void showEndOperateTips(String opName) {
        // Shows the operation name followed by the localized success suffix.
        this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s成功。", "ReportWorkBenchPlugin_18",
                "fi-bcm-formplugin", new Object[0]),opName));
    }

    private void batchDataCollect(Map<String, Object> paramMap) {
        // Reads the model's by-order and recalculation settings, then queues one (base
        // organization, template) pair per chosen template that still exists, with a log line for
        // each. The collection call returns a failure (an exception message or text, shown as a
        // tip), progress text, or null when it started. Logs are written only on success, and
        // report ids are refreshed in every case.
        boolean byOrder = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_ORDER.getNumber());
        boolean reCal = ConfigServiceHelper.getBoolParam(getModelId(), ConfigEnum.IS_CALCULATE_BY_RECAL.getNumber());
        IDNumberTreeNode  node = getSelectOrgTreeNode();
        long baseOrg  = node.getCopyfromId()!=0L?node.getCopyfromId():node.getId();
        Set<String> selectTabs = ReportWorkBenchUtil.getSelectTabs(paramMap);
        List<Long> templateIds = ReportWorkBenchUtil.getIdsBySelectTabs(getReportTabInfoManager().getTabs(), selectTabs, true);
        Map<Long,DynamicObject> temMap = new HashMap<>(16);
        QueryServiceHelper.query("bcm_templateentity","id,number,name",new QFilter[]{new QFilter("id", "in",templateIds)}).forEach(t->{
            temMap.put(t.getLong("id"),t);
        });
        Multimap<Long, Long> dataCollectRowsByOrg = HashMultimap.create();
        List<String> opearInfos = new ArrayList<>(16);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        String yearNum = yearDy.getString("number");
        String periodNum = periodDy.getString("number");
        for (Long id : templateIds) {
            DynamicObject object = temMap.get(id);
            if(object !=null){
                dataCollectRowsByOrg.put(baseOrg,id);
                String msg = String.format(ResManager.loadKDString(
                    "%1$s %2$s 组织: %3$s 模板: %4$s , 报表工作台公式取数", "ReportWorkBenchPlugin_2",
                        "fi-bcm-formplugin", new Object[0]), yearNum, periodNum, node.getNumber(),
                    object.getString("number"));
                opearInfos.add(msg);
            }
        }
       ApiResponseModel  apiResponseModel = DataCollectUtil.easyBatchExecuteDCNew(dataCollectRowsByOrg, (DynamicObject) getModel().getValue("model"), (DynamicObject) getModel().getValue("scenario"),
                (DynamicObject) getModel().getValue("year"), (DynamicObject) getModel().getValue("period"), reCal, byOrder, HashMultimap.create(), GlobalIdUtil.genGlobalLongId());
        if (!apiResponseModel.isSuccess()) {
            if (apiResponseModel.getBackData() instanceof Exception) {
                getView().showTipNotification(((Exception) apiResponseModel.getBackData()).getMessage());
            } else {
                getView().showTipNotification(apiResponseModel.getBackData().toString());
            }
        } else {
            if (apiResponseModel.getBackData() != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("取数执行中 %s...", "ReportListPlugin_142", "fi-bcm-formplugin", new Object[0]), apiResponseModel.getBackData().toString()));
            } else {
                getView().showSuccessNotification(ResManager.loadKDString("报表状态为未编制、编制中或已打回的报表，可参与取数执行，通过执行日志可查看详情。", "ReportListPlugin_132", "fi-bcm-formplugin", new Object[0]));
            }
            if(!opearInfos.isEmpty()){
                OperationLogUtil.batchWriteOperationLog(getView(), ResManager.loadKDString("报表工作台公式取数", "ReportWorkBenchPlugin_3", "fi-bcm-formplugin", new Object[0]), opearInfos,getModelId());
            }
        }
       refreshStatusReportTabs(selectTabs,WorkBenchButtonEnum.BTN_BAT_DATACOLLECT);
    }

    private void refreshStatusReportTabs(Set<String> tabs, WorkBenchButtonEnum buttonEnum){
        // Collects the chosen tabs, then acts by button. Null leaves ids alone and skips setting
        // the manager again. Delete clears their report ids. Any other button looks up records for
        // tabs without a report id, by model, year, period, scenario, base organization, real
        // currency and template, and stores the ids it finds. Finally the status tabs are redrawn
        // for those tabs.
        boolean flag = true;
        List<ReportTabInfo> reportTabInfos = new ArrayList<>(16);
        getReportTabInfoManager().getTabs().forEach(t->{
                if(tabs.contains(t.getTabKey())){
                    reportTabInfos.add(t);
                }
            }
        );
        if(buttonEnum == null){
            flag = false;
        }else if(WorkBenchButtonEnum.BTN_BAT_DELETE == buttonEnum){
            reportTabInfos.forEach(t->{
                if(tabs.contains(t.getTabKey())){
                    t.setReportId(null);
                }
            });
        }else{
            //需要刷新报表id
            Set<Long> templates = new HashSet<>(16);
            Map<Long,ReportTabInfo> map = new HashMap<>(16);
            reportTabInfos.forEach(t->{
                if (tabs.contains(t.getTabKey()) && LongUtil.toLong(t.getReportId()) == 0L){
                    Long id = LongUtil.toLong(t.getTemplateId());
                    templates.add(id);
                    map.put(id, t);
                }
            });
            if(CollectionUtils.isNotEmpty(templates)){
                WorkBenchContext context = getSimpleWorkBenchContext();
                QFilter qFilter = new QFilter("model", "=", context.getModelId());
                qFilter.and("fyear", "=", context.getFyId());
                qFilter.and("period", "=", context.getPeriodId());
                qFilter.and("scene", "=", context.getScenarioId());
                qFilter.and("entity", "=", context.getBaseOrg());
                qFilter.and("currency", "=", context.getRealCurrencyId());
                qFilter.and("template", "in", templates);
                QueryServiceHelper.query("bcm_reportentity","id,template.id",qFilter.toArray()).forEach(d->{
                    ReportTabInfo tabInfo = map.get(d.getLong("template.id"));
                    if(tabInfo!=null){
                        tabInfo.setReportId(d.getLong("id"));
                    }
                });
            }
        }
        if(flag){
            setReportTabManager(getReportTabInfoManager());
        }
        new ReportStatusTabsController(this).updateStatusTabs(reportTabInfos);
    }

    /**
     * 按报表合并汇总
     *
     * @param paramMap
     */
    private void execMergeByTemplate(Map<String, Object> paramMap) {
        // Creates the merge-by-template task for the selected organization with the chosen
        // templates. The dialog's isContainNotMergeMember flag defaults to false.
        DynamicObject model = (DynamicObject)this.getModel().getValue("model");
        DynamicObject scene = (DynamicObject)this.getModel().getValue("scenario");
        DynamicObject year = (DynamicObject)this.getModel().getValue("year");
        DynamicObject period = (DynamicObject)this.getModel().getValue("period");
        IDNumberTreeNode orgTreeNode =  getSelectOrgTreeNode();
        ExecuteContext executeContext = ReportMergeTaskHelper.getReportListCslExecuteContext(model, scene, year, period, orgTreeNode.getId(),orgTreeNode.getNumber());
        executeContext.setContainNotMergeMember((Boolean) paramMap.getOrDefault("isContainNotMergeMember", false));
        executeContext.setTempids(getSelectTemplats(paramMap));
        ReportMergeTaskHelper.createTask(this, executeContext, "1");
    }
    /*****************************************other**************************************/

    @Override
    protected String getReportFrom() {
        // Source key of this workbench, also used by getPageIdAndCache when opening report pages.
        return "bcm_workbenchreport";
    }

    private String getRealOrgName(IDNumberTreeNode node){
        // For a found node, the display name cached when the tree was built replaces the node's
        // own name. The page-cache map is decoded once per thread under the RLPKDTM key.
        String name = node.getName();
        if (node != IDNumberTreeNode.NotFoundTreeNode) {
            String orgNum = node.getNumber();
            Map<String,String> treeCacheMap = (Map)ThreadCache.get("RLPKDTM",()->(Map)ObjectSerialUtil.deSerializedBytes(getPageCache().get("orgrealnames")));
            name = treeCacheMap.get(orgNum);
        }
        return name;
    }


    private void updateLabelByKey(String key,boolean flag){
        // For entity, the current and parent organization labels are filled from the cached
        // TreeModel and stay blank when no organization is selected. Any other key fills the label
        // named key plus lab with the model's shownumber or the member's name, and is skipped when
        // that label control does not exist. flag pushes the change to the client.
        if("entity".equals(key)){
            String currentOrg = "";
            String parentOrg = "";
            Long org = getOrg();
            if (org != 0L) {
                TreeModel<?> tm =   TreeModel.toTreeModel(getPageCache(),CACHE_TREEORG);
                if(tm!=null && tm.getRoot()!=null){
                    Pair<String, String>  pair = findTreeTextById((AbstractTreeNode) (OrgTreeNode)tm.getRoot(),org.toString());
                    currentOrg = pair.p1;
                    parentOrg = pair.p2;
                }
            }
            Label orgLable = (Label)getView().getControl(CURRENTORG);
            Label parentOrgLable =(Label)getView().getControl(PARENTORG);
            orgLable.setText(currentOrg);
            parentOrgLable.setText(parentOrg);
            if(flag){
                getView().updateView(CURRENTORG);
                getView().updateView(PARENTORG);
            }
            return;
        }
        Object value = getModel().getValue(key);
        Label label = (Label) getView().getControl(key + "lab");
        String valueStr = "";
        if(label!=null){
            if(value!= null){
                DynamicObject dyo = (DynamicObject) value;
                if("model".equals(key)){
                    valueStr = dyo.getString("shownumber");
                }else{
                    valueStr = dyo.getString("name");
                }
            }
            label.setText(valueStr);
            if(flag){
                getView().updateView(key + "lab");
            }
        }
    }

    private WorkBenchContext getOldWorkBenchContext() {
        // Null when no snapshot has been cached.
        String s = getPageCache().get(PAGECACHE_OLDVALUE);
        if(StringUtils.isNotEmpty(s)){
            return (WorkBenchContext) ObjectSerialUtil.deSerializedBytes(s);
        }
        return null;
    }

    private void cacheWorkBenchContext(ReportPostmanByEntity postman){
        // Snapshot for fallBackChange holding the filter ids and organization, the scheme only in
        // consolidation applications, the catalog and the selected report statuses.
        if(postman!=null){

            WorkBenchContext context = getSimpleWorkBenchContext();
            if(isCM()){
                context.setCslschemeId(getMemId("cslscheme"));
            }
            context.setTemplateCatalogId(getMemId("templatecatalog"));
            context.setStatus(ReportWorkBenchUtil.getSelectReportStatus(getModel().getValue(REPORT_STATUS)));
            getPageCache().put(PAGECACHE_OLDVALUE,ObjectSerialUtil.toByteSerialized(context));
        }else{
            getPageCache().remove(PAGECACHE_OLDVALUE);
        }
    }



    private boolean isRangeInFilter(AbstractReportPostman postman){
        // True when the postman's scenario, year and period equal the current filters and its
        // currency equals either the selected currency or the real currency.
        WorkBenchContext context = getSimpleWorkBenchContext();
        //不是同一个情景、财年、期间 才打开一个新的
        return (context.getScenarioId() == LongUtil.toLong(postman.getScenarioPK())) && (context.getFyId() == LongUtil.toLong(postman.getYearPK())) && (context.getPeriodId() == LongUtil.toLong(postman.getPeriodPK())) && (Sets.newHashSet(new Long[]{context.getCurrencyId(), context.getRealCurrencyId()}).contains(LongUtil.toLong(postman.getCurrencyPK())));
    }

    private boolean templateAndOrgInTabRange(ReportTabInfo info){
        // Tab keys are split on the bar character, with the organization id first and the template
        // second; only keys with three or more parts qualify. It returns true when the key's
        // organization has the same number as the selected one and an open tab shares the
        // organization and template parts. In that case the info takes that tab's key.
        String[] splitArr = info.getTabKey().split("\\|");
        if (splitArr.length > 2) {
            WorkBenchContext context = getSimpleWorkBenchContext();
            return context.getSelectOrgTreeNode().getNumber().equals(BcmThreadCache.findNodeById(context.getModelNum(),DimTypesEnum.ENTITY.getNumber(), LongUtil.toLong(splitArr[0])).getNumber()) && getReportTabInfoManager().getTabs().stream().anyMatch(e -> {
                String[] splitArr1 = e.getTabKey().split("\\|");
                if (splitArr1[0].equals(splitArr[0]) && splitArr1[1].equals(splitArr[1])) {
                    info.setTabKey(e.getTabKey());
                    return true;
                }
                return false;
            });
        }
        return false;
    }


    @Override
    public void increaseReportTab(final AbstractReportPostman postman) {
        // When the postman matches the current scenario, year, period and currency, templates
        // already open for the selected organization are removed from it, together with their
        // report ids, and their tabs are activated. Other infos record their organization. The
        // open-report lock is then released. What remains in the postman opens through openNewPage
        // for that organization.
        String newTabSelKey = null;
       List<ReportTabInfo> insertInfos = getAddReportInfoByPostman(postman);
        Long org = 0L;
        if(isRangeInFilter(postman)){
            for(ReportTabInfo tabInfo: insertInfos){
                if(templateAndOrgInTabRange(tabInfo)){
                    postman.getPairs().removeIf(e -> LongUtil.toLong(tabInfo.getTemplateId()).equals(LongUtil.toLong(e.p1)));
                    if(tabInfo.getReportId()!=null){
                        postman.getReportListId().remove(LongUtil.toLong(tabInfo.getReportId()));
                    }
                }else{
                    org = LongUtil.toLong(tabInfo.getOrg());
                }
            }
            openNewReportTab(newTabSelKey, insertInfos);
            cacheReportTabInfoManager(getReportTabInfoManager());
            // 释放打开报表锁
            BcmDLockUtil.unLockOpenReport(getView().getPageId());

        }
        openNewPage(postman,org);
    }

    @Override
    protected void openNewReportTab(String newTabSelKey,List<ReportTabInfo> insertInfo) {
        // Activates the existing tab that matches the first info. numtomems from ThreadCache, when
        // present, is stored on that tab's record info. If that tab is already the current one,
        // selectOldTab selects it again.
        ReportStatusTabsController tabsController = new ReportStatusTabsController(this);
        if(CollectionUtils.isNotEmpty(insertInfo)){
            String oldTabKey = findOldKey(insertInfo.get(0).getTabKey());
            if(ThreadCache.exists("numtomems")){
                //更新
                getReportTabInfoManager().searchTab(oldTabKey).getListRecordInfo().put("numtomems",ThreadCache.get("numtomems"));
            }
            tabsController.statusTabSelected(this.getTabControlKey(),oldTabKey);
            if(oldTabKey.equals(getReportTabInfoManager().getCurrSelectReportTabInfo().getTabKey())){
                selectOldTab(oldTabKey);
            }
        }
    }

    private void openNewPage(AbstractReportPostman postman, Long org) {
        // Opens the remaining templates only when the postman still has pairs, passing the form's
        // numtomems parameter and the scheme.
        if (postman != null && CollectionUtils.isNotEmpty(postman.getPairs()))
            ChkReportJump2CellUtil.handleFinTemplate(getView(), (Map) this.getFormCustomParam("numtomems"), postman, org, getMemId("cslscheme"));
    }

    /**
     * Set in treeNodeClick before the tabs rebuild; null means no template is waiting to be
     * selected again.
     */
    public String getCurrentSelectTempNum() {
        return currentSelectTempNum;
    }

    public void setCurrentSelectTempNum(String currentSelectTempNum) {
        this.currentSelectTempNum = currentSelectTempNum;
    }
}
