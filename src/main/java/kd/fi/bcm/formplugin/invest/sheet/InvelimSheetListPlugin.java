/*
 * Drives the list page of equity elimination working papers. The user picks model, consolidation
 * scheme, scenario, year and period, then picks an organisation in the entity tree, and the bill
 * list shows the papers that match those choices. The focused node id is kept in the page cache
 * under ENTITYSELECTED_NODE_ID, and the history of picked nodes is kept under SELECTORGS;
 * getSelectedEntity reads them and getBillFilter turns them, together with the dimension fields,
 * into the list filter, so most paths end in refreshTree and/or refreshBillList. Toolbar items
 * start background jobs, open the copy-from modal or the log page, or ask to confirm a delete, and
 * closedCallBack and confirmCallBack complete those flows. Opening rows sends their papers,
 * grouped by entity, to a tabbed sheet page and reuses an open tab that has the same page id.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.TreeMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.convert.util.ConvertUtil;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.business.invest.taskjob.InvElimSpreadGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvPaperGenerateJobHandler;
import kd.fi.bcm.business.invest.taskjob.InvTaskJobService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodSettingHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.MessageConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvLimSheetLogConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetConstant;
import kd.fi.bcm.common.enums.CslSchemeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.CollectionUtil;
import kd.fi.bcm.common.util.KDAssert;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.invest.util.TreeNodeSearchUtil;
import kd.fi.bcm.formplugin.report.IIncreaseReportTab;
import kd.fi.bcm.formplugin.report.postman.AbstractReportPostman;
import kd.fi.bcm.formplugin.report.postman.ReportPostmanByEntity;
import kd.fi.bcm.formplugin.util.FormShowUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

import org.apache.commons.collections.CollectionUtils;


/**
 * List plugin that also listens for clicks on the entity tree; those clicks write the same
 * page-cache keys that the list filter and the toolbar handlers later read.
 */
public class InvelimSheetListPlugin extends AbstractBaseListPlugin implements TreeNodeClickListener{

    /**
     * Fields set up as single-member F7s limited to leaf members; propertyChanged also routes
     * changes to these names through propertyChangedDimUse. Because this is a HashSet, lists built
     * from it have no fixed order.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period");
    /**
     * Page-cache key that is cleared when the search box is submitted with empty text.
     */
    private static final String ROWLLIST = "llist";

    private static final String TREEVIEW_ENTITY = "treeview_entity";
    /**
     * Page-cache key where initTree stores the serialized entity tree. TreeNodeSearchUtil,
     * generatePaper and the generatePaperBack callback rebuild the tree from this cache, so they
     * see the tree as it was at the last initTree call.
     */
    private static final String CACHE_TREEORG = "cache_treeentity";
    /**
     * Page-cache key for a serialized list of picked node ids. The last element is the pick that
     * findCacheNode restores, and expandAllSelected expands the ancestors of every element.
     */
    private static final String SELECTORGS = "selectorgs";

    /**
     * Page-cache key for the focused entity node id. When it is absent, getSelectedEntity returns
     * NotFoundTreeNode, which blocks generation and makes the list filter match nothing.
     */
    private static final String ENTITYSELECTED_NODE_ID = "entityselectedNodeId";
    private static final String STR_MODEL = "model";
    private static final String STR_SCENE = "scenario";
    private static final String STR_YEAR = "year";
    private static final String STR_PERIOD = "period";

    private static final String CTL_CSLSCHEME = "cslscheme";

    private static final String MODEL_F7ID = "modelf7id";
    private static final String SCENE_F7ID = "scenariof7id";
    private static final String YEAR_F7ID = "yearf7id";
    private static final String PERIOD_F7ID = "periodf7id";

    public static final String BILLLISTAP = "billlistap";
    /**
     * Used both as the name of the model field that holds the organisation display type and as the
     * page-cache key that receives that value.
     */
    private static final String SHOWORGTYPE_CACHE ="showorgtype";

    private static final String BTN_REFRESH = "btn_refresh";

    private static final String BTN_LOG = "btn_log";
    private static final String BTN_DELETE = "btn_delete";

    private static final String BTN_GENERATE = "btn_generate";
    private static final String BTN_GENERATEPAPER = "btn_generatepaper";
    private static final String BTN_EXIT = "btn_exit";

    private static final String DELETE_CONFIRM = "delete_confirm";

    private static final String BTN_COPY_FROM = "btn_copyfrom";
    /**
     * Prefix of the page ids given to the opened sheet tabs; getMenuPageId appends the rest of the
     * id.
     */
    private static final String PREFIX_ENT = "Prefix_Ent_";
    private static final String NUMBER = "number";

    private static final String SEARCH_BEFORE = "searchbefore";
    private static final String SEARCH_NEXT = "searchnext";

    public static final String COPYFROM = "copyfrom";
    public static final String GENERATE_PAPER="generatePaper";
    /**
     * Stored as the node id when a tree click carries an empty id; findCacheNode removes it from
     * the history before choosing a node.
     */
    public static final String NON_SELECT_NODE = "-1";
    protected static  WatchLogger logger = BcmLogFactory.getWatchLogInstance(InvelimSheetListPlugin.class);
    @Override
    public void initialize() {
        // Registers scenario, year and period as single F7s restricted to leaf members.
        // asMapF7toType fills the map and initSingleMemberF7 applies it.
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public boolean isSingleF7() {
        return true;
    }

    @Override
    public void registerListener(EventObject e) {
        // Hooks up tree node clicks, the search previous/next buttons, the enter key of the search
        // box, and the F7 opening of period and consolidation scheme; beforeF7Select relies on the
        // last two registrations.
        super.registerListener(e);

        TreeView orgTreeView = this.getControl(TREEVIEW_ENTITY);
        orgTreeView.addTreeNodeClickListener(this);

        this.addClickListeners(SEARCH_BEFORE,SEARCH_NEXT);
        Search sl = this.getControl("entitysearchap");
        sl.addEnterListener(event -> {
            // Empty or null text clears the cached search state and only shows a tip. Other text
            // is lower-cased with the English locale and trimmed before TreeNodeSearchUtil
            // searches the cached tree.
            if (event.getText() == null || "".equals(event.getText()))
            {
                this.getPageCache().put(ROWLLIST, null);
                this.getView().showTipNotification(MessageConstant.getMEMBER_NOINPUT());
            } else {
                new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchMember(event.getText().toLowerCase(Locale.ENGLISH).trim());
            }
        });

        BasedataEditSingleMemberF7 period = this.getControl(STR_PERIOD);
        period.addBeforeF7SelectListener(this);
        BasedataEdit csl = this.getControl(CTL_CSLSCHEME);
        csl.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Three start-up paths: a copy-from page fills its fields from show parameters; a page
        // opened with a serialized condition restores model, scheme, scenario, year, period and
        // entity from it; any other page restores the user's saved choices. All three paths end in
        // refreshBillList so that the list matches the tree.
        super.afterCreateNewData(e);

        // A page id beginning with copyFrom selects the copy-from set-up, and the tree is then
        // built for the model id passed in the KEY_MODEL_ID custom parameter.
        if (this.getView().getPageId().startsWith("copyFrom")) {
            initCopyFromPage();
            refreshTree(LongUtil.toLong(getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID")));
        } else {
            Object conStr = this.getFormCustomParam("condition");
            if(conStr!=null && !StringUtil.isEmptyString(conStr.toString())) {
                // The condition is a serialized map of ids. The values are written between
                // beginInit and endInit so that they load as initial data and not as user edits,
                // and updateView then sends them to the client.
                Map<String, Long> param = (Map<String, Long>)ObjectSerialUtil.deSerializedBytes(conStr.toString());
                this.getModel().beginInit();
                this.getModel().setValue(STR_MODEL, param.get(STR_MODEL));
                this.getModel().setValue(CTL_CSLSCHEME, param.get(CTL_CSLSCHEME));
                this.getModel().setValue(STR_SCENE, param.get(STR_SCENE));
                this.getModel().setValue(STR_YEAR, param.get(STR_YEAR));
                this.getModel().setValue(STR_PERIOD, param.get(STR_PERIOD));
                this.getModel().endInit();
                this.getView().updateView();

                // The entity from the condition becomes the only history entry, so findCacheNode
                // focuses it when refreshTree builds the tree just after.
                List<String> selectnodes =  new ArrayList<>(10);
                selectnodes.add(param.get("entity").toString());
                this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
                this.refreshTree(param.get(STR_MODEL));
            } else {
                // Restores the user's last scenario, year and period, then reads KEY_MODEL_ID from
                // the page cache. When that key is missing, the scheme falls back to the default
                // scheme of the model field.
                refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
                String modelId = this.getPageCache().get("KEY_MODEL_ID");
                if (!StringUtils.isEmpty(modelId)) {
                    initCslschemeValue(modelId, false);
                    String selectOrgid = (String) this.getFormCustomParam("selectedOrgid");
                    // A selectedOrgid parameter sets the scheme from that organisation and saves
                    // it as the user's entity. refreshTree(null) then takes the model from the
                    // model field.
                    if (!StringUtil.isEmptyString(selectOrgid)) {
                        setCslschemeValue(selectOrgid);
                        refreshTree(null);
                    } else {
                        refreshTree(Long.valueOf(modelId));
                    }
                } else {
                    setCslschemeValue(null);
                    refreshTree(null);
                }
            }
        }
        refreshBillList();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String key = beforeF7SelectEvent.getProperty().getName();
        if (STR_PERIOD.equals(key)) {
            Boolean copyForm = (Boolean) this.getView().getFormShowParameter().getCustomParam(COPYFROM);
            if (Objects.nonNull(copyForm)) {
                Map<String, Object> customData = new HashMap<>(16);
                customData.put(COPYFROM, true);
                BasedataEditSingleMemberF7 period = this.getControl(STR_PERIOD);
                period.setCustomData(customData);
            }
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control)evt.getSource()).getKey();
        if(SEARCH_BEFORE.equals(key)){
            new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchBefore();
        }
        if(SEARCH_NEXT.equals(key)){
            new TreeNodeSearchUtil(getView(), TREEVIEW_ENTITY, CACHE_TREEORG).searchNext();
        }
    }

    /**
     * Chooses the consolidation scheme id. With an organisation, the id comes from
     * OrgServiceHelper, and the organisation is also cached as selectedNodeId and saved as the
     * user's entity. Without one, the scheme of the current model whose number equals the Default
     * enum number is used. A result of 0 means none was found and leaves the field as it is; for
     * example, no organisation and no model gives 0 and no setValue.
     */
    private void setCslschemeValue(Object selectOrgid) {
        long cslSchemeId = 0;
        if (selectOrgid != null) {
            cslSchemeId = OrgServiceHelper.getCslSchemeId(LongUtil.toLong(selectOrgid));
            this.getPageCache().put("selectedNodeId", selectOrgid.toString());
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectOrgid);
        }  else if(this.getModel().getValue(STR_MODEL) != null){
            DynamicObject object = (DynamicObject) this.getModel().getValue(STR_MODEL);
            QFilter qFilter = new QFilter(STR_MODEL, "=", object.getLong("id")).and(NUMBER, "=", CslSchemeEnum.Default.getNumber());
            DynamicObject cslSchemaDyn = QueryServiceHelper.queryOne("bcm_cslscheme", "id", qFilter.toArray());
            if (cslSchemaDyn != null) {
                cslSchemeId = cslSchemaDyn.getLong("id");
            }
        }
        if (cslSchemeId != 0) {
            this.getModel().setValue(CTL_CSLSCHEME, cslSchemeId);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // A link on a row opens the papers of the list's selected rows. Cancel is set on both
        // branches so the platform's own link handling never runs, and a lookup log entry is
        // written only when there is a current row.
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        if (currentRow == null) {
            args.setCancel(true);
            return;
        }
        openMultTabReportProcessPage();
        args.setCancel(true);
        writeOperationLog(OpItemEnum.LOOKUP.getName(), currentRow.getNumber(), currentRow.getName(), ResultStatusEnum.SUCCESS.getName());
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt){
        openMultTabReportProcessPage();
        evt.setCancel(true);
    }

    private void openMultTabReportProcessPage() {
        // Loads the paper records of the selected rows; when none come back, a tip says the paper
        // was deleted. Records are then grouped by entity and each group opens its own tab set.
        DynamicObjectCollection finList = getSelectTemplates();
        if(finList.isEmpty()){
            getView().showTipNotification(ResManager.loadKDString("该底稿已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_1", "fi-bcm-formplugin", new Object[0]));
            return;
        }
        StringBuilder notificationMessage = new StringBuilder();
        if(notificationMessage.length()>0){
            refreshBillList();
            notificationMessage.deleteCharAt(notificationMessage.lastIndexOf("、"));
            getView().showTipNotification(String.format(ResManager.loadKDString("编码为%s的权益底稿模板已经被禁用，不能打开页面，如需打开请将该模板状态改为启用。", "InvelimSheetListPlugin_46", "fi-bcm-formplugin", new Object[0]), notificationMessage));
        }
        // sortTemplates returns null when nothing usable remains and has already shown a tip, so
        // nothing else happens here.
        TreeMultimap<Long, DynamicObject> sortMap = sortTemplates(finList);
        if(sortMap!=null){
            sortMap.keySet().forEach(e->handleOpenFinTemplate(sortMap.get(e)));
        }
    }

    /**
     * Builds one report postman for one entity's records. The first record supplies entity,
     * scenario, year, period and model. Every record then adds a pair keyed by its template or its
     * entity, depending on isSortByEntity, and adds its id to the report list ids. The page id
     * computed from the postman decides whether an open tab is reused or a new tab is shown.
     */
    private void handleOpenFinTemplate(Collection<DynamicObject> templates){
        AbstractReportPostman postman = null;
        for (DynamicObject dyn : templates) {
            if (postman == null) {
                postman = new ReportPostmanByEntity(dyn.get("entity"), dyn.get(STR_SCENE), dyn.get(STR_YEAR), dyn.get(STR_PERIOD), 1368916255217576969L, dyn.get(STR_MODEL));
            }
            if (postman.isSortByEntity()) {
                postman.addPair(dyn.get("template"), dyn.get("id"));
            } else {
                postman.addPair(dyn.get("entity"), dyn.get("id"));
            }
            postman.addReportListId(dyn.getLong("id"));
        }
        IFormView mainPageView = this.getView().getMainView();
        IFormView parentView = this.getView().getParentView();
        if(Objects.nonNull(postman)){
            String menuPageID = getMenuPageId(postman);
            // When the main view already holds a page with this id, that tab is activated and
            // every plugin implementing IIncreaseReportTab receives the postman so it can add
            // tabs. sendFormAction pushes those changes to the client within this request.
            if (mainPageView != null && mainPageView.getView(menuPageID) != null) {
                IFormView childFormView = mainPageView.getView(menuPageID);
                childFormView.activate();
                FormViewPluginProxy pluginProxy = (FormViewPluginProxy) childFormView.getService(FormViewPluginProxy.class);
                AbstractReportPostman pm = postman;
                pluginProxy.getPlugIns().forEach(e -> {
                    if (IIncreaseReportTab.class.isAssignableFrom(e.getClass())) {
                        ((IIncreaseReportTab) IIncreaseReportTab.class.cast(e)).increaseReportTab(pm);
                    }
                });
                this.getView().sendFormAction(childFormView);
            } else {
                // Otherwise a new bcm_invlimsheet tab is opened with the postman passed in
                // serialized form. Year, period and scenario are read from this list's fields, not
                // from the records.
                final FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setPageId(menuPageID);
                formShowParameter.setFormId("bcm_invlimsheet");
                String moduleName = ResManager.loadKDString("权益抵销底稿", "InvelimSheetListPlugin_3", "fi-bcm-formplugin", new Object[0]);
                String caption = getOpenFormCaption(postman);
                formShowParameter.setCaption(moduleName+" : "+caption);
                formShowParameter.setCustomParam("reportpostman", ObjectSerialUtil.toByteSerialized(postman));
                formShowParameter.setCustomParam("listPageID", this.getView().getPageId());
                formShowParameter.setCustomParam("yearId", ((DynamicObject) this.getModel().getValue(STR_YEAR)).getLong("id"));
                formShowParameter.setCustomParam("periodId", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).getLong("id"));
                formShowParameter.setCustomParam("yearNum", ((DynamicObject) this.getModel().getValue(STR_YEAR)).get(NUMBER));
                formShowParameter.setCustomParam("periodNum", ((DynamicObject) this.getModel().getValue(STR_PERIOD)).get(NUMBER));
                formShowParameter.setCustomParam("scenarioId", ((DynamicObject) this.getModel().getValue(STR_SCENE)).getLong("id"));
                DynamicObject[] templateArray = templates.toArray(new DynamicObject[]{});
                // Entity number and name come from the first record; all records in this call
                // share one entity because sortTemplates grouped them by entity id.
                formShowParameter.setCustomParam("entityNumber", templateArray[0].getString("entity.number"));
                formShowParameter.setCustomParam("entityName", templateArray[0].getString("entity.name"));
                formShowParameter.setCustomParam("selectOrgId", getPageCache().get(ENTITYSELECTED_NODE_ID));
                formShowParameter.setCustomParam("pageId", this.getView().getPageId());
                formShowParameter.getOpenStyle().setShowType(ShowType.NewTabPage);
                formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
                // Without a parent view, the form is shown from this view. With a parent, it is
                // shown through the parent and sendFormAction flushes the parent's pending
                // actions.
                if (parentView == null) {
                    this.getView().showForm(formShowParameter);
                } else {
                    formShowParameter.setParentPageId(parentView.getPageId());
                    formShowParameter.setParentFormId(parentView.getEntityId());
                    parentView.showForm(formShowParameter);
                    this.getView().sendFormAction(parentView);
                }
            }
        }
    }


    /**
     * Reads the name of the postman's sort member from the entity type named by its tab sort. If
     * that record no longer exists, it queries the names of the listed sheets and throws a
     * KDBizException whose message names them, joined with commas.
     */
    private String getOpenFormCaption(AbstractReportPostman pm){
        DynamicObject entity=QueryServiceHelper.queryOne(pm.getTabSort().getEntityNumber(), "name,id,number", new QFilter[]{new QFilter("id", "=",pm.getSortViewPK())});
        return Optional.ofNullable(entity).map(e->e.getString("name")).orElseThrow(()->{
            List<Long> reportListIds = pm.getReportListId();
            BillList billList = this.getView().getControl(BILLLISTAP);
            List<String> sheetName=QueryServiceHelper.query(billList.getBillFormId(), "name", new QFBuilder("id","in",reportListIds).toArray()).stream().map(dy->dy.getString("name")).collect(Collectors.toList());
            String msg= ResManager.loadKDString("%1$s对应合并节点已被删除。","InvelimSheetListPlugin_32", "fi-bcm-formplugin", new Object[0]);
            return new KDBizException(String.format(msg, String.join(",",sheetName)));
        });
    }

    /**
     * The page id joins the prefix, the entity or template pk depending on the sort mode, this
     * list's page id, and the scenario, year, period and currency numbers. The same papers opened
     * from another list page or for another period therefore get a separate tab. Example:
     * Prefix_Ent_ + 100 + P + S-Y-M-C gives Prefix_Ent_100PS-Y-M-C.
     */
    private String getMenuPageId(final AbstractReportPostman pm) {
        return this.getMenuPagePrefix() + (pm.isSortByEntity() ? pm.getEntityPK(null) : pm.getTemplatePK(null)) + getView().getPageId()+isolationByPageFilterInfo(pm);
    }

    /**
     * Resolves each of the postman's four pks among the members of the current model and joins
     * their numbers with '-'. The model field must be set for the model number lookup.
     */
    private String isolationByPageFilterInfo(AbstractReportPostman pm){
        String modelNum=((DynamicObject)this.getModel().getValue(STR_MODEL)).getString(NUMBER);
        List<String> otherDim=Lists.newArrayList(MemberReader.findScenaMemberById(modelNum, (Long)pm.getScenarioPK()).getNumber(),
                MemberReader.findFyMemberById(modelNum, (Long)pm.getYearPK()).getNumber(),
                MemberReader.findPeriodMemberById(modelNum, (Long)pm.getPeriodPK()).getNumber(),
                MemberReader.findCurrencyMemberById(modelNum, (Long)pm.getCurrencyPK()).getNumber());
        return Joiner.on('-').join(otherDim);
    }

    private String getMenuPagePrefix() {
        return PREFIX_ENT;
    }
    /**
     * Groups records by entity id in ascending order. Within an entity, records are ordered by the
     * string form of the template field, and the TreeMultimap counts records whose template
     * strings compare equal as one value. Records whose template id is 0 are skipped. An empty
     * input returns null at once; when filtering leaves nothing, a tip is shown and null is
     * returned.
     */
    private TreeMultimap<Long, DynamicObject> sortTemplates(List<DynamicObject> templates) {
        if (templates.isEmpty()) return null;
        Comparator<DynamicObject> cp = Comparator.comparing(d->d.getString("template"));
        TreeMultimap<Long, DynamicObject> multiMap = TreeMultimap.create(Ordering.natural(), cp);
        templates.forEach(e -> {
            if (e.getLong("template") != 0) {
                multiMap.put(e.getLong("entity"), e);
            }
        });
        if (multiMap.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("该底稿模板已删除，请重新生成底稿后重试。", "InvelimSheetListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        return multiMap;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();

        if(!this.checkSelectNode(itemKey))
            return ;

        BillList billList = this.getControl(BILLLISTAP);
        ListSelectedRowCollection coll = billList.getSelectedRows();
        Object[] pks = new Object[coll.size()];
        for (int i = 0; i < coll.size(); i++) {
            ListSelectedRow row = coll.get(i);
            pks[i] = row.getPrimaryKeyValue();
        }

        this.getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));

        if (BTN_REFRESH.equals(itemKey)) {
            refreshTree(null);
            refreshBillList();
        } else if (BTN_GENERATE.equals(itemKey)) {
            // Generating entries needs at least one selected row; the job reads those rows from
            // PKS.
            if (pks.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                generate();
            }
        } else if(BTN_GENERATEPAPER.equals(itemKey)) {
            // Generating papers is refused for a non-leaf period. A missing period passes this
            // check and is stopped later by checkParam. The bcm_generatesheetset dialog returns
            // its choices to closedCallBack under GENERATE_PAPER.
            DynamicObject periodDyn = (DynamicObject) this.getModel().getValue(STR_PERIOD);
            if (Objects.nonNull(periodDyn) && !periodDyn.getBoolean("isleaf")){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。", "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("model", this.getModelId());
            String title = ResManager.loadKDString("生成权益抵销底稿", "InvelimSheetListPlugin_8", "fi-bcm-formplugin", new Object[0]);
            FormShowUtil.openDynamicPage(this.getView(), title, "bcm_generatesheetset", paramMap, new CloseCallBack(this, GENERATE_PAPER));
        } else if(BTN_DELETE.equals(itemKey)){
            if (pks.length == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请选择底稿记录。", "InvelimSheetListPlugin_6", "fi-bcm-formplugin", new Object[0]));
            } else {
                // Only asks for confirmation here; the delete runs in confirmCallBack when the
                // answer is Yes.
                this.getView().showConfirm(ResManager.loadKDString("底稿含对应分录及共享至其他底稿的拓展维数据，是否确认删除？", "InvelimSheetListPlugin_10", "fi-bcm-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETE_CONFIRM, this));
            }
        } else if (BTN_COPY_FROM.equals(itemKey)) {
            showCopyFrom();
        } else if (BTN_LOG.equals(itemKey)){
            openLog();
        }
    }

    /**
     * Refresh, generate-paper and exit skip the check. Any other item is blocked when a node is
     * focused and checkOrgMemberIsNoPerm reports no permission for it. With no focused node the
     * item passes, and its own handler deals with the missing organisation.
     */
    private boolean checkSelectNode(String itemKey){
        if(Sets.newHashSet(BTN_REFRESH, BTN_GENERATEPAPER, BTN_EXIT).contains(itemKey))
            return true;

        IDNumberTreeNode orgNode = this.getSelectedEntity();
        Long selectNode = orgNode.getId();
        if (orgNode != IDNumberTreeNode.NotFoundTreeNode
                && this.checkOrgMemberIsNoPerm(String.valueOf(selectNode))) {
            this.getView().showTipNotification(ResManager.loadKDString("您没有当前操作对应的组织成员权限。", "InvelimSheetListPlugin_36", "fi-bcm-formplugin", new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * Starts a background job that generates papers for the selected organisation, plus all of its
     * descendants in the cached tree when calcRange equals the CURRENT_ORG_AND_SUB code.
     * isInvestWay travels as isGenerateEmptySheet and templateSet as templates, and the job's
     * result comes back through closedCallBack under generatePaperBack.
     */
    private void generatePaper(final int calcRange, final boolean isInvestWay,final Set<String> templateSet) {
        IDNumberTreeNode selectedOrgNode = this.getSelectedEntity();
        if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择组织。", "InvelimSheetListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        } else {
            long modelId = getModelId();

            DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
            DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
            DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);

            // checkParam throws for a missing dimension before the try block, so that error
            // reaches the platform and is not caught by the catch below.
            checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);

            long sceneId = sceneDy.getLong("id");
            long yearId = yearDy.getLong("id");
            long periodId = periodDy.getLong("id");

            try {
                Long selectedNodeId = selectedOrgNode.getId();

                TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), CACHE_TREEORG);
                List<Long> orgNodes = new ArrayList<>(16);
                orgNodes.add(LongUtil.toLong(selectedNodeId));
                if (calcRange == InvSheetConstant.GenerateRangEnum.CURRENT_ORG_AND_SUB.getCode()) {
                    // Descendants with an empty id are skipped. The set and the later distinct()
                    // keep each organisation once; for example, org 10 with children 11 and 12
                    // sends 10, 11 and 12.
                    orgNodes.addAll(treeModel
                            .seekAllChildren(String.valueOf(selectedNodeId), p -> StringUtils.isNotEmpty(p.getId()))
                            .stream()
                            .map(t->LongUtil.toLong(t.getId()))
                            .collect(Collectors.toSet())
                    );
                }

                FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, "")
                        , SimpleItem.newOne(sceneId, "")
                        , SimpleItem.newOne(yearId, "")
                        , SimpleItem.newOne(periodId, ""));

                fixedItem.setOrgList(orgNodes.stream().distinct().map(id->SimpleItem.newOne(id,"")).collect(Collectors.toList()));

                InvTaskJobService jobService = new InvTaskJobService(this, InvPaperGenerateJobHandler.class, ResManager.loadKDString("生成底稿", "InvelimSheetListPlugin_12", "fi-bcm-formplugin", new Object[0]));
                HashMap<String,Object> params = Maps.newHashMap();
                params.put("paperGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
                params.put("isGenerateEmptySheet", ObjectSerialUtil.toByteSerialized(isInvestWay));
                params.put("templates", ObjectSerialUtil.toByteSerialized(templateSet));
                jobService.createTask(params, "generatePaperBack");
            } catch (Exception e) {
                log.error(e);
                getView().showErrorNotification(e.getMessage());
            }
        }
    }

    /**
     * Sets up the copy-from page. It hides the toolbar, locks the model field, fills the fields
     * from the custom parameters, then moves year and period back one period so the page shows the
     * source period. When the current period number is M_M13, the previous period is set to M_M12.
     */
    private void initCopyFromPage() {
        getView().setVisible(false, "toolbarap");
        getView().setEnable(Boolean.valueOf(false), new String[]{"model"});

        FormShowParameter parameter = getView().getFormShowParameter();
        getModel().setValue(STR_MODEL, parameter.getCustomParam("KEY_MODEL_ID"));
        getModel().setValue(STR_YEAR, parameter.getCustomParam("bcm_fymembertree"));
        getModel().setValue(STR_SCENE, parameter.getCustomParam("bcm_scenemember"));
        getModel().setValue(STR_PERIOD, parameter.getCustomParam("bcm_periodmembertree"));
        getModel().setValue(CTL_CSLSCHEME, parameter.getCustomParam(CTL_CSLSCHEME));

        DynamicObject modelDyn = (DynamicObject) getModel().getValue(STR_MODEL);
        DynamicObject yearDyn = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDyn = (DynamicObject) getModel().getValue(STR_PERIOD);
        String[] lastPeriod = PeriodUtils.getLastPeriodIncludeYear(modelDyn.getString(NUMBER),
                yearDyn.getString(NUMBER), periodDyn.getString(NUMBER), true);
        // A null year element means no previous period was found, and the fields keep the passed
        // year and period.
        if (lastPeriod[0] != null) {
            if ("M_M13".equals(periodDyn.getString(NUMBER))) {
                lastPeriod[1] = "M_M12";
            }
            String modelNumber = MemberReader.findModelNumberById(getModelId());
            IDNumberTreeNode fyMember = MemberReader.findFyMemberByNum(modelNumber , lastPeriod[0]);
            IDNumberTreeNode periodMember = MemberReader.findPeriodMemberByNum(modelNumber, lastPeriod[1]);
            getModel().setValue(STR_YEAR, fyMember.getId());
            getModel().setValue(STR_PERIOD, periodMember.getId());
        }

        String selectNode;
        List<String> selectNodes;
        // An entity parameter other than -1 becomes the focused node and the only history entry,
        // so the tree built next focuses it.
        if ((selectNode = (String) getFormCustomParam("bcm_entitymembertree")) != null && !"-1".equals(selectNode)) {
            getPageCache().put(ENTITYSELECTED_NODE_ID, selectNode);

            selectNodes = new ArrayList<String>(10);
            selectNodes.add(selectNode);
            getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
        }
    }

    /**
     * Opens the copy-from modal for the current dimensions and entity. All five fields must be set
     * and the period must be a leaf. InvestServiceHelper.checkOrgAccessible is called with the
     * cached entity before the form opens, and closing the form returns to closedCallBack under
     * bcm_invlimsheetcopyfrom.
     */
    private void showCopyFrom() {
        FormShowParameter parameter = new FormShowParameter();
        IDataModel dataModel = getModel();

        DynamicObject yearDyn = (DynamicObject)dataModel.getValue(STR_YEAR);
        DynamicObject modelDyn = (DynamicObject)dataModel.getValue(STR_MODEL);
        DynamicObject periodDyn = (DynamicObject)dataModel.getValue(STR_PERIOD);
        DynamicObject cslSchemeDyn = (DynamicObject)dataModel.getValue(CTL_CSLSCHEME);
        DynamicObject scenarioDyn = (DynamicObject)dataModel.getValue(STR_SCENE);

        if (yearDyn == null || modelDyn == null || periodDyn == null || cslSchemeDyn == null || scenarioDyn == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择体系，视图，情景，财年，期间。","InvelimSheetListPlugin_42","fi-bcm-formplugin", new Object[0]));
            return;
        }

        if (!periodDyn.getBoolean("isleaf")){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择明细期间。", "InvelimSheetListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        InvestServiceHelper.checkOrgAccessible(getModelId(),scenarioDyn.getLong("id"),yearDyn.getLong("id"),periodDyn.getLong("id"),LongUtil.toLong(getPageCache().get(ENTITYSELECTED_NODE_ID)));
        parameter.setCustomParam("KEY_MODEL_ID", modelDyn.getString("id"));
        parameter.setCustomParam("bcm_fymembertree", yearDyn.getLong("id"));
        parameter.setCustomParam("bcm_scenemember", scenarioDyn.getLong("id"));
        parameter.setCustomParam("bcm_periodmembertree", periodDyn.getLong("id"));
        parameter.setCustomParam(COPYFROM, true);
        parameter.setCustomParam("bcm_entitymembertree", getPageCache().get(ENTITYSELECTED_NODE_ID));
        parameter.setCustomParam(CTL_CSLSCHEME, cslSchemeDyn.getPkValue());

        parameter.setCloseCallBack(new CloseCallBack(this, "bcm_invlimsheetcopyfrom"));
        parameter.setFormId("bcm_invlimsheetcopyfrom");

        String str = ResManager.loadKDString("复制其他期间底稿到", "InvelimSheetListPlugin_14", "fi-bcm-formplugin", new Object[0]);
        // The caption is the prefix text, a space, then the year name and period name with no
        // space between them.
        parameter.setCaption(String.format("%s %s%s", str, yearDyn.getString("name"), periodDyn.getString("name")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // After the copy-from page closes, the tree and the list are always rebuilt. A returned
        // Pair carries a success message in p1 and a failure message in p2, and each is shown only
        // when it is non-empty.
        if ("bcm_invlimsheetcopyfrom".equals(closedCallBackEvent.getActionId())) {
            this.refreshTree(null);
            this.refreshBillList();
            Object returnDataObj = closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnDataObj)) return;
            Pair<String, String> returnData = (Pair<String, String>)returnDataObj;
            String success = returnData.p1;
            if (!success.isEmpty())
                this.getView().showSuccessNotification(success);
            String fail = returnData.p2;
            if (!fail.isEmpty()) {
                this.getView().showTipNotification(fail);
            }
        } else if (GENERATE_PAPER.equals(closedCallBackEvent.getActionId())){
            // The dialog returns the organisation range as a numeric string, the generate type and
            // the chosen templates. Templates are used only when the type is not INVEST_WAY, and
            // are collected as the number of each row's fbasedataid; with INVEST_WAY an empty set
            // is sent.
            final Map<?, ?> returnDataObj = (Map<?, ?>)closedCallBackEvent.getReturnData();
            if (Objects.isNull(returnDataObj)) return;
            final String orgRange = (String) returnDataObj.get("orgrangeradio");
            final String generateType = (String) returnDataObj.get("generateradio");
            final List<?> templateList = (List<?>) returnDataObj.get("invsheettemplate");
            Set<String> templateSet = new HashSet<>(16);
            final boolean isInvestWay = InvSheetConstant.GenerateTypeEnum.INVEST_WAY.getCode().equals(generateType);
            if(!isInvestWay){
                templateSet = templateList.stream()
                    .map(DynamicObject.class::cast)
                    .map(tpl->tpl.getDynamicObject("fbasedataid"))
                    .map(tpl->tpl.getString("number"))
                    .collect(Collectors.toSet());
            }
            this.generatePaper(Integer.parseInt(orgRange), isInvestWay, templateSet);
        } else if("generatePaperBack".equals(closedCallBackEvent.getActionId())){
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData!=null){
                String taskInfoJson=(String) ((Map)returnData).get("taskinfo");
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                JSONObject data = taskInfo.getJSONObject("data");
                boolean success = data.getBoolean("success");
                JSONObject msgJson = data.getJSONObject("message");
                String title=ResManager.loadKDString("存在部分组织执行失败，请查看具体详情。","InvelimSheetListPlugin_15","fi-bcm-formplugin",new Object[0]);
                if(success){
                    title=ResManager.loadKDString("全部执行成功。","InvelimSheetListPlugin_16","fi-bcm-formplugin", new Object[0]);
                }
                TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), CACHE_TREEORG);
                ITreeNode<?> root = treeModel.getRoot();
                final String id = root.getId();
                String msg=treeModel.seekAllChildren(id, node -> msgJson.containsKey(node.getId())).stream()
                        .map(OrgTreeNode.class::cast).map(node->node.getNumber()+":"+msgJson.get(node.getId())).collect(Collectors.joining("\n"));
                if(success&&msgJson.size()==1){
                    this.getView().showSuccessNotification(msg);
                } else {
                    this.getView().showMessage(title, msg, MessageTypes.Default);
                }
                writeMultiLangLog(
                        new OpNameMultiLangEnumBridge("生成底稿","InvelimSheetListPlugin_12", "fi-bcm-formplugin","Generate a manuscript"),
                        OPDescMultiLangEnumBridge.genUnTransBridge(msg)
                );
            }
            // The list refreshes even when the job returned no data.
            this.getView().invokeOperation("refresh");
        }else if("generateSpreadBack".equals(closedCallBackEvent.getActionId())){
            // data.dealCount is the number of entries generated, raised to 0 if negative, and
            // data.message is an array of strings. An empty array is replaced by a hint to open
            // the entries page, and the message title and the log both carry the count.
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData!=null){
                String taskInfoJson=(String) ((Map)returnData).get("taskinfo");
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                JSONObject data = taskInfo.getJSONObject("data");
                data.getJSONArray("success");
                int dealCount = Math.max(data.getInteger("dealCount"),0);
                JSONArray msgJson = data.getJSONArray("message");
                String genarate = String.format(ResManager.loadKDString("生成%s个调整抵销分录",
                        "InvelimSheetListPlugin_45", "fi-bcm-formplugin", new Object[0]), dealCount);
                String msg=msgJson.isEmpty()?ResManager.loadKDString("请进入调整抵销分录界面查看。","InvelimSheetListPlugin_44","fi-bcm-formplugin",new Object[0])
                           :String.join("\n", msgJson.toArray(new String[]{}));
                this.getView().showMessage(genarate,msg,MessageTypes.Default);
                writeOperationLog(genarate,ResultStatusEnum.SUCCESS.getName());
            }
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Returns true only when the model's CM012 parameter is on and the datastatus check fails for
     * the selected organisation, scenario, year and period. It reads the year, period and scenario
     * fields directly.
     */
    public boolean checkPeriodCanNotSave(){
        long modelId =  getModelId();
        String orgNumber = getSelectedEntity().getNumber();
        long yearId = (Long)((DynamicObject)getModel().getValue(STR_YEAR)).get("id");
        long periodId = (Long)((DynamicObject)getModel().getValue(STR_PERIOD)).get("id");
        long scenarioId = (Long)((DynamicObject)getModel().getValue(STR_SCENE)).get("id");
        if(ConfigServiceHelper.getBoolParam(modelId, "CM012") &&  !PeriodSettingHelper.checkPeriodStatus(modelId, orgNumber, scenarioId, yearId, periodId, "datastatus"))
            return true;
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        String callBackId = mbce.getCallBackId();
        if (DELETE_CONFIRM.equals(callBackId) && MessageBoxResult.Yes.equals(mbce.getResult())) {
            long yearId = ((DynamicObject)getModel().getValue(STR_YEAR)).getLong("id");
            long periodId = ((DynamicObject)getModel().getValue(STR_PERIOD)).getLong("id");
            long scenarioId = ((DynamicObject)getModel().getValue(STR_SCENE)).getLong("id");
            IDNumberTreeNode selectedOrgNode = this.getSelectedEntity();
            Long orgId = selectedOrgNode.getId();
            InvestServiceHelper.checkOrgAccessible(getModelId(), scenarioId, yearId, periodId, orgId);
            BillList billList = this.getControl(BILLLISTAP);

            Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));
            InvElimPaperGenerateService invElimPaperGenerateService = new InvElimPaperGenerateService(getModelId(), scenarioId, yearId, periodId, orgId, InvLimSheetLogConstant.Operation.DELETE_LIST);
            invElimPaperGenerateService.deletePaperNormal(this.array2Collection(pks));
            invElimPaperGenerateService.saveLog();
            if (CollectionUtil.isEmpty(invElimPaperGenerateService.getErrMsg())) {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%1$s个调整抵销底稿，%2$s个调整抵销分录。", "InvelimSheetListPlugin_48", "fi-bcm-formplugin", new Object[0]), invElimPaperGenerateService.delSheetCount(), invElimPaperGenerateService.delEntryCount()));
            } else {
                this.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功删除%1$s个调整抵销底稿，%2$s个调整抵销分录,%3$s。", "InvelimSheetListPlugin_47", "fi-bcm-formplugin", new Object[0]),
                        invElimPaperGenerateService.delSheetCount(), invElimPaperGenerateService.delEntryCount(), invElimPaperGenerateService.getErrMsg()));
            }

            // Writes one operation log per row still selected in the list; this has to run before
            // refreshBillList clears the selection.
            for (int i = 0; i < billList.getSelectedRows().size(); i++) {
                ListSelectedRow listSelectedRow = billList.getSelectedRows().get(i);
                writeOperationLog(OpItemEnum.DELETE.getName(), listSelectedRow.getNumber(), listSelectedRow.getName(), ResultStatusEnum.SUCCESS.getName());
            }

            this.refreshTree(null);
            this.refreshBillList();
        }
    }

    /**
     * Converts the cached keys to a set of longs; null gives an empty set and duplicate keys
     * collapse into one.
     */
    private Collection<Long> array2Collection(Object[] pks) {
        if(pks==null)return Collections.emptySet();
        Set<Long> result = new HashSet<>(pks.length);
        for (Object pk:pks) {
            result.add(LongUtil.toLong(pk));
        }
        return result;
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

        Object[] pks = evt.getListSelectedRowCollection().getPrimaryKeyValues();
        getPageCache().put("PKS", ObjectSerialUtil.toByteSerialized(pks));

    }

    /**
     * Validates the selection and starts entry generation for the selected papers. It covers only
     * the selected organisation, not its descendants.
     */
    void generate() {
        long modelId = getModelId();

        DynamicObject sceneDy = (DynamicObject) getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) getModel().getValue(STR_PERIOD);

        IDNumberTreeNode selectedOrgNode = this.getSelectedEntity();
        if (selectedOrgNode == IDNumberTreeNode.NotFoundTreeNode) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
            return;
        }

        checkParam(sceneDy, yearDy, periodDy, selectedOrgNode);

        Long sceneId = sceneDy.getLong("id");
        Long yearId = yearDy.getLong("id");
        Long periodId = periodDy.getLong("id");
        Long orgId = selectedOrgNode.getId();

        generateEntry(modelId, sceneId, yearId, periodId, orgId);
    }

   /**
    * Throws a KDBizException for the first missing value among scenario, year and period, in that
    * order, and also when the selected node's number is Entity.
    */
   void checkParam(DynamicObject sceneDy, DynamicObject yearDy, DynamicObject periodDy, IDNumberTreeNode orgNode) {
        if (sceneDy == null)
            throw new KDBizException(ResManager.loadKDString("情景不可为空", "InvelimSheetListPlugin_24","fi-bcm-formplugin", new Object[0]));
        if (yearDy == null)
            throw new KDBizException(ResManager.loadKDString("财年不可为空", "InvelimSheetListPlugin_25","fi-bcm-formplugin", new Object[0]));
        if (periodDy == null)
            throw new KDBizException(ResManager.loadKDString("期间不可为空", "InvelimSheetListPlugin_26", "fi-bcm-formplugin", new Object[0]));

        if ("Entity".equals(orgNode.getNumber()))
            throw new KDBizException(ResManager.loadKDString("请选择具体组织", "InvelimSheetListPlugin_21", "fi-bcm-formplugin", new Object[0]));
    }

    /**
     * Loads id, template id, template number and data of the papers in PKS from the list's entity
     * type, then submits them with the fixed dimensions and the organisation to
     * InvElimSpreadGenerateJobHandler. The result returns to closedCallBack under
     * generateSpreadBack.
     */
    private void generateEntry(Long modelId, Long sceneId, Long yearId, Long periodId, Long orgId) {
        BillList billList = this.getControl(BILLLISTAP);

        Object[] pks = (Object[]) ObjectSerialUtil.deSerializedBytes(getPageCache().get("PKS"));

        List<DynamicObject> sheetList = new ArrayList<>(pks.length);
        sheetList.addAll(QueryServiceHelper.query(billList.getEntityType().getName(), "id,template.id,template.number,data", new QFBuilder("id", "in", pks).toArray()));

        FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, "")
                , SimpleItem.newOne(sceneId, "")
                , SimpleItem.newOne(yearId, "")
                , SimpleItem.newOne(periodId, ""));

        fixedItem.setOrg(SimpleItem.newOne(orgId, ""));


        InvTaskJobService jobService = new InvTaskJobService(this, InvElimSpreadGenerateJobHandler.class, ResManager.loadKDString("生成分录", "InvelimSheetListPlugin_27", "fi-bcm-formplugin", new Object[0]));
        HashMap<String, Object> params = Maps.newHashMap();
        params.put("spreadGenerateParam", ObjectSerialUtil.toByteSerialized(fixedItem));
        params.put("sheetList", ObjectSerialUtil.toByteSerialized(sheetList));
        jobService.createTask(params, "generateSpreadBack");

    }

    /**
     * Uses model id 0 when the model field is empty.
     */
    private IDNumberTreeNode getSelectedEntity(){
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        long modelId = modelDy == null ? 0 : modelDy.getLong("id");
        return InvelimSheetListPlugin.getSelectedEntity(this.getView() ,modelId);
    }

    /**
     * The tree's focus node takes priority over the cached id, but only when
     * ENTITYSELECTED_NODE_ID is cached at all; without it, NotFoundTreeNode is returned even if
     * the tree has a focus. The id is resolved among the entity members of the given model.
     */
    public static IDNumberTreeNode getSelectedEntity(final IFormView view, final long modelId) {
        TreeView tree = view.getControl(TREEVIEW_ENTITY);
        Map<String, Object> node = tree.getTreeState().getFocusNode();
        if (view.getPageCache().get(ENTITYSELECTED_NODE_ID) != null) {
            Object orgId=node != null ? node.get("id") : view.getPageCache().get(ENTITYSELECTED_NODE_ID);
            String modelNum = MemberReader.findModelNumberById(modelId);
            return MemberReader.findEntityMemberById(modelNum,ConvertUtil.convertObjToLong(orgId));
        } else {
            return IDNumberTreeNode.NotFoundTreeNode;
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent event) {
        String selectedNodeId = (String) event.getNodeId();
        if (selectedNodeId.isEmpty()) {
            selectedNodeId = NON_SELECT_NODE;
        } else {
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), selectedNodeId);
        }
        List<String> selectNodes = Objects.nonNull(this.getPageCache().get(SELECTORGS)) ? (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS)) : new ArrayList<>();
        selectNodes.remove(selectedNodeId);
        selectNodes.add(selectedNodeId);
        this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectNodes));
        this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectedNodeId);

        this.refreshBillList();
    }

    /**
     * Clears the selection and the cached PKS so that later generate or delete actions cannot use
     * rows from the old filter, then reloads the list with the current filter.
     */
    private void refreshBillList(){
        BillList billList = this.getControl(BILLLISTAP);
        billList.clearSelection();
        getPageCache().remove("PKS");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(getBillFilter());
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter filter = this.getBillFilter();
        e.getQFilters().add(filter);
    }

    /**
     * With no focused node, or no permission for it, the filter is 1 != 1 and the list is empty.
     * Otherwise it matches model, scenario, year, period and entity number, and any unset field
     * compares against id 0.
     */
    private QFilter getBillFilter() {
        IDNumberTreeNode orgNode = this.getSelectedEntity();
        Long selectNode = orgNode.getId();
        if (orgNode == IDNumberTreeNode.NotFoundTreeNode
                || this.checkOrgMemberIsNoPerm(String.valueOf(selectNode))) {
            return new QFilter("1", "!=", 1);
        }
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject sceneDy = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue(STR_PERIOD);

        long modelId = modelDy == null ? 0 : modelDy.getLong("id");
        QFilter filter =new QFilter(STR_MODEL,"=",modelId);
        filter.and(STR_SCENE,"=",sceneDy==null?0:sceneDy.getLong("id"));
        filter.and(STR_YEAR,"=",yearDy==null?0:yearDy.getLong("id"));
        // a non-leaf period matches all of its descendant periods
        if(periodDy!=null&&!periodDy.getBoolean("isleaf")) {
            // Example: longnumber A!B gives the pattern A!B!%, which matches A!B!C but not A!B
            // itself.
            filter.and("period.longnumber","like",new StringBuilder().append(periodDy.getString("longnumber")).append('!').append("%").toString());
        }else {
            filter.and(STR_PERIOD, "=", periodDy==null?0:periodDy.getLong("id"));
        }
        filter.and("entity.number", "=", orgNode.getNumber());
        return filter;
    }

    /**
     * Uses the given model id, or the model field when it is null. The tree is cleared first, so
     * with no model it stays empty.
     */
    private void refreshTree(Long modelId) {
        if (modelId == null) {
            DynamicObject modelDyn = (DynamicObject) getModel().getValue(STR_MODEL);
            if (modelDyn != null) {
                modelId = modelDyn.getLong("id");
            }
        }
        TreeView treeView = this.getControl(TREEVIEW_ENTITY);
        treeView.deleteAllNodes();
        if (modelId == null) return;

        // The organisation tree is built with the display type currently in the showorgtype field.
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) (initOrgTree(modelId, (String) this.getModel().getValue(SHOWORGTYPE_CACHE), false, false));
        // A root with no children leaves the tree empty and shows a tip instead of building it.
        if (root != null && !CollectionUtil.isEmpty(root.getChildren())) {
            TreeBuilder.setOpen(root);
            root.SetIsOpened(true);
            initTree(root);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("根节点或者没有有权限的组织。", "InvelimSheetListPlugin_29", "fi-bcm-formplugin", new Object[0]));
        }

    }

    /**
     * A model change clears the history and focused node, sets the scheme and rebuilds the tree.
     * Scenario, year and period changes go through propertyChangedDimUse, which can stop further
     * handling. A scheme change clears the selection and the user's saved entity and rebuilds the
     * tree. Most paths then refresh the list; showorgtype instead caches its value and rebuilds
     * the tree.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        HashMap<String, Long> dimensionMap = new HashMap<>();
        DynamicObject newValue;
        List<String> otherDim = Lists.newArrayList(STR_MODEL, STR_SCENE, STR_YEAR, STR_PERIOD);
        String propertyName = e.getProperty().getName();
        if (STR_MODEL.equals(propertyName)) {
            newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            this.propertyChangedModelUse(new ArrayList<>(dimKeys));
            this.getPageCache().remove(SELECTORGS);
            this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
            if (newValue != null) {
                initCslschemeValue(newValue.getString("id"), false);
                this.getView().updateView(CTL_CSLSCHEME);
                TreeView tree = this.getControl(TREEVIEW_ENTITY);
                tree.deleteAllNodes();
                this.refreshTree(newValue.getLong("id"));
            } else {
                dimensionMap = null;
            }
        } else if (dimKeys.contains(propertyName)) {
            newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            Boolean isSureReturn = propertyChangedDimUse(propertyName, newValue, false, true);
            // Stops when propertyChangedDimUse returned false; the result is unboxed by the
            // negation.
            if (Boolean.TRUE.equals(!isSureReturn)) {
                return;
            }
            if (newValue == null) {
                dimensionMap = null;
            } else {
                otherDim.remove(propertyName);
                dimensionMap = doPrepareDimensionAndMemberId(propertyName, newValue, otherDim);
            }
            // A year or period change rebuilds the tree only when model, year and period are all
            // set.
            if ((STR_YEAR.equals(propertyName) || STR_PERIOD.equals(propertyName)) && getModel().getValue(STR_MODEL)!=null && getModel().getValue(STR_YEAR)!=null && getModel().getValue(STR_PERIOD)!=null)
                this.refreshTree(null);
        } else if (CTL_CSLSCHEME.equals(propertyName)){
            newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                this.savetUserSelectWhenOtherChange(CTL_CSLSCHEME, new UserSelectModel());
            }
            this.getPageCache().remove(SELECTORGS);
            this.getPageCache().remove(ENTITYSELECTED_NODE_ID);
            UserSelectServiceHelper.setEntity(this.getUserId(), this.getModelId(), null);
            this.refreshTree(null);
            dimensionMap = this.getF7id();
        }
        // For fields other than showorgtype the list is refreshed on both branches; the map only
        // separates showorgtype, which never fills it.
        if (dimensionMap == null || dimensionMap.size() == 0) {
            if("showorgtype".equals(propertyName)){
                String showType=(String)this.getModel().getValue(SHOWORGTYPE_CACHE);
                this.getPageCache().put(SHOWORGTYPE_CACHE,showType);
                this.refreshTree(null);
            } else {
                refreshBillList();
            }
        } else {
            refreshBillList();
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            Map<String, Object> orgNode = ((TreeView) this.getControl(TREEVIEW_ENTITY)).getTreeState().getFocusNode();
            if ("entity.name".equals(key) && orgNode != null) {
                e.setFormatValue(orgNode.get("text"));
            }
        }
    }

    /**
     * Maps keys ending in f7id to member ids and bcm_<dim>membertree keys to dimension ids; year
     * uses bcm_fymembertree, and model gets no membertree key. If any other field is unset, an
     * empty map is returned. Example: period set to member 30 of dimension 3 gives periodf7id=30
     * and bcm_periodmembertree=3, and then model, scenario and year entries are added.
     */
    private HashMap<String, Long> doPrepareDimensionAndMemberId(String dataChangeDim, DynamicObject newValue, List<String> otherDim) {
        long dimId=newValue.getLong("dimension.id");
        HashMap<String,Long> dimensionMap = new HashMap<>();
        dimensionMap.put(dataChangeDim + "f7id", newValue.getLong("id"));
        if("year".equals(dataChangeDim)){
            dimensionMap.put("bcm_fymembertree", dimId);
        } else {
            dimensionMap.put("bcm_" + dataChangeDim + "membertree", dimId);
        }
        for (String key : otherDim) {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(key);
            if (dynamicObject == null) return new HashMap<>();
            dimensionMap.put(key + "f7id", dynamicObject.getLong("id"));
            if("year".equals(key)){
                dimensionMap.put("bcm_fymembertree", dynamicObject.getLong("dimension.id"));
            } else if(!"model".equals(key)){
                dimensionMap.put("bcm_" + key + "membertree", dynamicObject.getLong("dimension.id"));
            }
        }
        return dimensionMap;
    }

    /**
     * When all four F7 fields are set, loads the organisations whose isleaf is not true and drops
     * those the user has no permission for. The remaining ids are cached under delOrgMenberPerm;
     * with no fields set, a tip is shown and that cache entry is removed.
     */
    private DynamicObjectCollection getTreeListORM(Long modelId) {
        DynamicObjectCollection dynColl = null;
        if (this.f7Complete()) {
            QFBuilder builder = new QFBuilder();
            builder.add("isleaf", "!=", true);
            dynColl = getCustomOrgDynamicObjectCollection(modelId,builder);
        } else {
            getView().showTipNotification(ResManager.loadKDString("请完整选择F7过滤条件。", "InvelimSheetListPlugin_31", "fi-bcm-formplugin", new Object[0]));
        }
        if (dynColl != null) {
            this.delOrgMenberPerm(dynColl, modelId);
            if (!dynColl.isEmpty()) {
                List<String> idList = new ArrayList<>(10);
                for (DynamicObject doc : dynColl) {
                    idList.add(doc.getString("id"));
                }
                getPageCache().put("delOrgMenberPerm", ObjectSerialUtil.toByteSerialized(idList));
            }
        } else {
            getPageCache().remove("delOrgMenberPerm");
        }
        return dynColl;
    }

    /**
     * True only when model, scenario, year and period all hold a value.
     */
    private boolean f7Complete() {
        return !(Objects.isNull(this.getModel().getValue(STR_MODEL))
                || Objects.isNull(this.getModel().getValue(STR_SCENE))
                || Objects.isNull(this.getModel().getValue(STR_YEAR))
                || Objects.isNull(this.getModel().getValue(STR_PERIOD)));
    }

    /**
     * Hides the root, fills the control from the tree model, focuses the node chosen by
     * findCacheNode and caches its id as the focused id. It then expands the path to every history
     * node and serializes the tree to CACHE_TREEORG for searches and job callbacks.
     */
    private void initTree(AbstractTreeNode<Object> root) {
        TreeView tree = this.getControl(TREEVIEW_ENTITY);
        tree.setRootVisible(false);
        if (root != null) {
            TreeModel<AbstractTreeNode<Object>> treemodel = new TreeModel<AbstractTreeNode<Object>>(root);
            treemodel.buildEntryTree(tree);
            if (CollectionUtils.isEmpty(root.getChildren()))
                return;

            TreeNode selectnode = findCacheNode(root);

            tree.focusNode(selectnode);
            this.getPageCache().put(ENTITYSELECTED_NODE_ID, selectnode.getId());
            this.expandAllSelected(treemodel, tree);

            treemodel.ache2page(this.getPageCache(), CACHE_TREEORG);
        }
    }

    /**
     * Chooses the node to focus. It takes the last history entry after removing -1 entries, or,
     * with no history cached, the user's saved organisation from GuidePageUtils, which then starts
     * the history. A breadth-first search finds the node; when it is missing or is the root, the
     * root's first child is used. The caller has already checked that the root has children.
     */
    private TreeNode findCacheNode(AbstractTreeNode<Object> root) {
        DynamicObject modelDy = (DynamicObject) this.getModel().getValue(STR_MODEL);
        long modelId = modelDy == null ? 0 : modelDy.getLong("id");
        String selectNode = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), modelId, false, false);
        String orgCache = this.getPageCache().get(SELECTORGS);
        if (orgCache != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(orgCache);
            selects.remove(NON_SELECT_NODE);
            selectNode = selects.get(selects.size() - 1);
        } else {
            List<String> selectnodes = new ArrayList<>();
            selectnodes.add(selectNode);
            this.getPageCache().put(SELECTORGS, ObjectSerialUtil.toByteSerialized(selectnodes));
        }
        if (selectNode != null && !selectNode.equals(root.getId())) {
            Queue<ITreeNode<Object>> queue = new LinkedList<ITreeNode<Object>>();
            queue.add(root);
            while (!queue.isEmpty()) {
                ITreeNode<Object> node = queue.poll();
                if (node.getId().equals(selectNode)) {
                    return new TreeNode(node.getParent().getId(), node.getId(), node.getName());
                }
                List<ITreeNode<Object>> children = node.getChildren();
                if (!children.isEmpty()) {
                    queue.addAll(children);
                }
            }
            return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
        } else {
            return new TreeNode("0", root.getChildren().get(0).getId(), root.getChildren().get(0).getName());
        }
    }

    /**
     * For each history id found in the tree other than the root, walks up the parents and expands
     * each ancestor below the root, which is hidden. Example: with R > A > B > C and C in the
     * history, B and then A are expanded.
     */
    private void expandAllSelected(TreeModel<AbstractTreeNode<Object>> treemodel, TreeView treeView) {
        if (this.getPageCache().get(SELECTORGS) != null) {
            List<String> selects = (List<String>) ObjectSerialUtil.deSerializedBytes(this.getPageCache().get(SELECTORGS));
            OrgTreeNode root = (OrgTreeNode) treemodel.getRoot();
            OrgTreeNode node;
            for (String nodeId : selects) {
                node = (OrgTreeNode) treemodel.searchByNodeId(nodeId);
                if (node != null && !node.getId().equals(root.getId())) {
                    String parentId = node.getParent().getId();
                    while (!parentId.equals(root.getId())) {
                        treeView.expand(parentId);
                        node = (OrgTreeNode) node.getParent();
                        parentId = node.getParent().getId();
                    }
                }
            }
        }
    }

    /**
     * Returns an empty map unless all four fields are set. Otherwise it holds the f7id and
     * membertree entries in the same form as doPrepareDimensionAndMemberId, with no membertree key
     * for the model.
     */
    private HashMap<String,Long> getF7id() {
        DynamicObject modelDyn = (DynamicObject) this.getModel().getValue(STR_MODEL);
        DynamicObject scenarioDyn = (DynamicObject) this.getModel().getValue(STR_SCENE);
        DynamicObject fyDyn = (DynamicObject) this.getModel().getValue(STR_YEAR);
        DynamicObject periodDyn = (DynamicObject) this.getModel().getValue(STR_PERIOD);
        HashMap<String, Long> map = new HashMap<>(16);
        if (Objects.isNull(modelDyn) || Objects.isNull(scenarioDyn) || Objects.isNull(fyDyn) || Objects.isNull(periodDyn))
            return map;
        map.put(MODEL_F7ID, modelDyn.getLong("id"));
        map.put(SCENE_F7ID, scenarioDyn.getLong("id"));
        map.put("bcm_scenemembertree", scenarioDyn.getLong("dimension.id"));
        map.put(YEAR_F7ID, fyDyn.getLong("id"));
        map.put("bcm_fymembertree", fyDyn.getLong("dimension.id"));
        map.put(PERIOD_F7ID, periodDyn.getLong("id"));
        map.put("bcm_periodmembertree", periodDyn.getLong("dimension.id"));
        return map;
    }

    /**
     * Queries bcm_invlimsheetentity for the selected primary keys, returning the fields that
     * sortTemplates and handleOpenFinTemplate read; rows deleted meanwhile simply do not come
     * back.
     */
    private DynamicObjectCollection getSelectTemplates() {
        BillList billList = this.getControl(BILLLISTAP);
        Object[] pks = billList.getSelectedRows().getPrimaryKeyValues();
        QFilter qf = new QFilter("id", "in", pks);
        String selectField = "id,template,model,scenario,year,period,entity,entity.id,entity.number,entity.name";
        return QueryServiceHelper.query("bcm_invlimsheetentity", selectField, qf.toArray());
    }

    /**
     * Opens the log search page in a new main tab. The model must be set, otherwise KDAssert
     * throws the supplied KDBizException. Scenario, year and period are passed as null when unset,
     * and the entity as the selected node's id.
     */
    private void openLog(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_invlimsheetlogsearch");
        Object model = this.getValue("model");
        KDAssert.assertTrue(model != null,
                () -> new KDBizException(ResManager.loadKDString("请选择体系。", "InvelimSheetListPlugin_41", "fi-bcm-formplugin", new Object[0])));
        Object scene = this.getValue("scenario");
        Object year = this.getValue("year");
        Object period = this.getValue("period");
        IDNumberTreeNode selectedOrgNode = this.getSelectedEntity();
        formShowParameter.setCustomParam("model", ((DynamicObject)model).getPkValue());
        formShowParameter.setCustomParam("scenario", Optional.ofNullable(scene).map(DynamicObject.class::cast).map(DynamicObject::getPkValue).orElseGet(()->null));
        formShowParameter.setCustomParam("year", Optional.ofNullable(year).map(DynamicObject.class::cast).map(DynamicObject::getPkValue).orElseGet(()->null));
        formShowParameter.setCustomParam("period", Optional.ofNullable(period).map(DynamicObject.class::cast).map(DynamicObject::getPkValue).orElseGet(()->null));
        formShowParameter.setCustomParam("entity", selectedOrgNode.getId());
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }
}
