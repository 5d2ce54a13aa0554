/*
 * Drives the consolidation control list page: a tree grid of organizations for the chosen model,
 * scenario, year, period and entity, with toolbar actions for merging, calculation, conversion,
 * stage approval, archiving, checks, versioning and reminders. A filter change goes through
 * propertyChanged, then saveUserSelect, loadEntityMember, setVisible and dealDataLockStage, which
 * rebuild the grid and switch buttons and stage columns on or off. itemClick tests each toolbar
 * action against the filters, the grid selection, lock archiving, period status and scene
 * versioning before it calls MergeControlService or opens a dialog. Dialog results come back
 * through closedCallBack by action id, and most finished operations write a log and reload the
 * grid.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.userconfig.UserConfig;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormUserConfig;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormUserConfig;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.CslSchemeServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.mergecontrol.MergeEntityService;
import kd.fi.bcm.business.mergecontrol.MergeMessage;
import kd.fi.bcm.business.mergecontrol.MergeStatusHelper;
import kd.fi.bcm.business.mergecontrol.flow.FlowStepServiceHelper;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.period.PeriodConstant;
import kd.fi.bcm.business.permission.perm.PermissionService;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.config.CM053TypeEnum;
import kd.fi.bcm.common.config.SceneSettingVo;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.json.JSONObjectUtil;
import kd.fi.bcm.common.merge.UserConfigUtils;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.oplog.OPDescMultiLangEnumBridge;
import kd.fi.bcm.common.oplog.OpNameMultiLangEnumBridge;
import kd.fi.bcm.common.util.BlackListUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.AppHome.MergeMonitorPlugin;
import kd.fi.bcm.formplugin.MethodOpProxy;
import kd.fi.bcm.formplugin.batch.BatchInsertService;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.mergecontrol.taskjob.RealTimeJobHelper;
import kd.fi.bcm.formplugin.util.TreeEntryEntityUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Listens for tree node expansion, which loads child organizations on demand, and for hyperlink
 * clicks on status cells, which open history, adjustment or check dialogs for the clicked row.
 */
public class MergeControlListPlugin extends AbstractBaseListPlugin implements TreeNodeQueryListener, HyperLinkClickListener {

    private static final String ID = "id";
    private static final String TOOLBAR_AP = "mergetoolbarap";
    /**
     * One key serves both the TreeEntryGrid control and the entry entity it binds to, so
     * getControl, getEntryEntity and getEntryRowEntity all use this same value.
     */
    protected static final String TREE_ENTITY = "treeentryentity";

    private static final String ITEM_KEYMERGE = "onekeymerge";
    private static final String ITEM_ALLMERGE = "allmerge";
    private static final String ITEM_MERGE_SUM = "mergesum";
    private static final String ITEM_CAL = "execcalculate";
    private static final String ITEM_CONVERT = "execconvert";
    private static final String ITEM_CONTRIBUTE = "execcontribution";
    private static final String ITEM_STAGEAPPR = "stageappr";
    private static final String ITEM_STAGECOMMIT = "stagecommit";
    private static final String ITEM_STAGEBACK = "stageback";
    private static final String ITEM_ARCHIVE = "archive";
    private static final String ITEM_CANCELARCHIVE = "cancelarchive";
    private static final String ITEM_FORCECOMMIT = "forcecommit";
    private static final String ITEM_CHKCHECK = "chkcheck";
    private static final String ITEM_COMPLETECHECK = "btn_completecheck";
    private static final String ITEM_UNAUDIT = "btn_unaudit";
    private static final String ITEM_VERSIONED = "versioned";
    private static final String ITEM_CANCEVERSIONED = "cancelversioned";
    private static final String ITEM_STAGEOP = "stageop";
    private static final String ITEM_SHOWCONFIG = "showconfig";
    private static final String ITEM_REMINDER = "reminder";
    private static final String ITEM_MERGEREMINDER = "mergereminder";
    private static final String ITEM_TASKREMINDER = "taskreminder";
    private static final String CHECK_FLOWSTATUS = "checkflowstatus";
    private static final String PROCESS = "process";
    private static final String PAGE_ITEM = "pageItem";
    private static final String FIELD_NAME = "name";
    /**
     * Filters whose F7 is set up as leaf-only in initialize; a change to any of them goes through
     * propertyChangedDimUse and then re-validates the selected entity against the new period.
     */
    protected static final List<String> DIM_KEYS = Lists.newArrayList("scenario", "year", "period");
    /**
     * The entity filter uses the common F7 type, so parent organizations can be chosen as the root
     * of the tree.
     */
    protected static final List<String> NO_LEAF_KEYS = Lists.newArrayList("entity");
    /**
     * All four filter keys; a model change passes them to propertyChangedModelUse, and the tree is
     * then cleared.
     */
    private static final Set<String> ALL_KEYS = Sets.newHashSet("scenario", "year", "period", "entity");
    /**
     * Toolbar items that are disabled as soon as more than one tree row is selected, because these
     * actions work on a single organization.
     */
    private static final String[] SINGLE_OPTION_KEYS = {
            ITEM_KEYMERGE,
            ITEM_ALLMERGE,
            ITEM_MERGE_SUM,
            "showprogress",
            "showoperationlog",
            "execcontribution",
            "chkrecord",
            "showworkpaper",
            "showadjustlist",
            ITEM_REMINDER
    };

    /**
     * Actions that are refused when the lock records are archived (if the model has lock
     * dimensions) or, with CM012 on, when the first selected organization's data period is not
     * open.
     */
    private static final List<String> CHECK_PERIOD_KEYS = Lists.newArrayList(
            ITEM_KEYMERGE,
            ITEM_ALLMERGE,
            ITEM_MERGE_SUM,
            ITEM_CAL,
            ITEM_CONVERT,
            ITEM_CONTRIBUTE,
            "stagestart",
            ITEM_STAGEAPPR,
            ITEM_STAGECOMMIT,
            ITEM_STAGEBACK,
            ITEM_ARCHIVE,
            ITEM_CANCELARCHIVE,
            ITEM_CHKCHECK,
            ITEM_FORCECOMMIT,
            ITEM_VERSIONED,
            ITEM_CANCEVERSIONED,
            ITEM_COMPLETECHECK,
            ITEM_UNAUDIT,
            ITEM_MERGEREMINDER,
            ITEM_TASKREMINDER
    );


    /**
     * Under a quote scenario these actions need every selected organization to be versioned; one
     * unversioned row blocks them.
     */
    private static final List<String> ALL_VERSIONED_KEYS = Lists.newArrayList(
            ITEM_KEYMERGE,
            ITEM_ALLMERGE,
            ITEM_MERGE_SUM,
            ITEM_CONTRIBUTE);

    /**
     * Under a quote scenario these actions need at least one versioned organization; they are
     * blocked only when every selected row is unversioned.
     */
    List<String> PART_VERSIONED_KEYS = Lists.newArrayList(ITEM_CAL, ITEM_CONVERT, ITEM_CHKCHECK, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_FORCECOMMIT, "stagestart", ITEM_STAGEAPPR, ITEM_COMPLETECHECK, ITEM_UNAUDIT);

    /**
     * Shared service instance that does the merge, check, stage, archive and versioning work and
     * the grid data queries.
     */
    private final MergeControlService mergeService = MergeControlService.getInstance();

    /**
     * Actions that skip the leaf-only rule for multiple selections; any other action with several
     * rows selected needs all of them to be leaves.
     */
    private static final Set<String> noLeafCheck = Sets.newHashSet(ITEM_CONVERT, ITEM_CHKCHECK, ITEM_COMPLETECHECK, ITEM_UNAUDIT, ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_FORCECOMMIT, ITEM_VERSIONED, ITEM_CANCEVERSIONED);

    /**
     * Page cache key that holds the page id of the last check report tab this page opened, so that
     * tab can be closed before a new one opens.
     */
    public static final String CACHE_CHK_REPORT_TAB = "cache_chkReportTab";

    @Override
    public void initialize() {
        super.initialize();
        // Toolbar clicks arrive through itemClick; the tree grid then gets hyperlink, cell and row
        // click listeners on this plugin.
        this.addItemClickListeners(TOOLBAR_AP);
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
        treeEntry.addHyperClickListener(this);
        treeEntry.addCellClickListener(this);
        treeEntry.addRowClickListener(new RowClickEventListener() {
            @Override
            public void entryRowClick(RowClickEvent evt) {
                // One selected row enables buttons by that row's level and leaf flag; several rows
                // disable the single-organization actions; with no selection nothing changes.
                int[] rows = getTreeSelectedRows();
                if (rows.length == 1) {
                    resetStatusOnEntryClick(rows[0]);
                }
                if (rows.length > 1) {
                    resetStatusMultiSelect();
                }
            }
        });
        // Scenario, year and period F7s accept only leaf members, while the entity F7 uses the
        // common type.
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        this.asMapF7toType(DIM_KEYS, SingleF7TypeEnum.LEAF, map);
        this.asMapF7toType(NO_LEAF_KEYS, SingleF7TypeEnum.COMMON, map);
        super.initSingleMemberF7(map);
        // Blacklisted features hide their columns and buttons: the translation feature hides
        // conversion and converted-currency status, and the other hides the data source column.
        if (BlackListUtils.hasFeatureInCm("CMTra")) {
            this.getView().setVisible(false, "execconvert", "pccalstatus", "pcflowstatus");
        }
        if (BlackListUtils.hasFeatureInCm("CMCSTE")) {
            this.getView().setVisible(false, "mergedatasource");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Resolves the scenario, year and period filters before the entity; changeEntityF7ShowName
        // and loadEntityMember below read those values.
        this.refreshBillByUserSelect(DIM_KEYS, true);
        // The entity comes from the guide page selection first; when that is blank, the
        // organization stored in the user's saved selection is used.
        String entityId = GuidePageUtils.getUserSelectOrg(this.getView(), this.getUserId(), this.getModelId(), false, false);
        if (StringUtils.isBlank(entityId)) {
            UserSelectModel userSelect = UserSelectServiceHelper.getUserSelect(Long.toString(this.getUserId()), "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel", ApplicationTypeEnum.CM);
            entityId = userSelect.getOrg();
        }
        DynamicObject modelDy = getCtrl("model");
        if (modelDy != null && StringUtils.isNotBlank(entityId)) {
            // A rate-organization view member is rejected with a tip and the entity stays unset;
            // otherwise the entity is set, checked against the period and saved as the user
            // selection.
            if (!CslSchemeServiceHelper.checkOrgIsRateOrgById(modelDy.getLong("id"), LongUtil.toLong(entityId))) {
                this.getModel().setValue("entity", Long.valueOf(entityId));
                changeEntityF7ShowName(Boolean.FALSE);
                this.saveUserSelect();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请选择非汇率组织视图的组织。", "MergeControlListPlugin_62", "fi-bcm-formplugin", new Object[0]));
            }
        }
        // Builds the tree for the chosen entity, collapses it and selects row 0.
        loadEntityMember(true);
        DynamicObject entityDyn = (DynamicObject) this.getCtrl("entity");
        // Copies the name of the first tree row (the root entity) into the entity F7 value so the
        // field shows the same name as the grid.
        DynamicObject entryRowEntity = this.getView().getControl("treeentryentity").getModel().getEntryRowEntity("treeentryentity", 0);
        if (entityDyn != null && entryRowEntity != null) {
            entityDyn.set(FIELD_NAME, entryRowEntity.getString(FIELD_NAME));
            this.getView().updateView("entity");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // After binding, button visibility and the stage columns are derived from the current
        // filters.
        setVisible();
        dealDataLockStage();
    }

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent evt) {
        // Ignores a row key past the loaded rows; for example with 5 rows, row key 5 returns
        // because 5 < 6.
        if (this.getModel().getEntryEntity(TREE_ENTITY).size() < evt.getRowKey() + 1) {
            return;
        }
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
        // addChildRows returns the indexes of the inserted child rows, or an empty array when the
        // children are already loaded; a null result means no valid child exists for the period,
        // so the node is collapsed again.
        int[] re = addChildRows(evt.getRowKey());
        if (re == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前财年期间下，没有有效的下级组织节点。", "MergeControlListPlugin_5", "fi-bcm-formplugin", new Object[0]));
            treeEntry.collapse(evt.getRowKey());
            return;
        }
        IClientViewProxy po = this.getView().getService(IClientViewProxy.class);
        // The new child rows are collapsed on the client so each shows unexpanded, and the clicked
        // parent stays selected.
        po.invokeControlMethod(TREE_ENTITY, "collapseAllNode", new Object[]{re});
        treeEntry.selectRows(evt.getRowKey());
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String key = evt.getFieldName();
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        DynamicObjectCollection orgTree = this.getModel().getEntryEntity(TREE_ENTITY);
        // The row comes from the clicked index, and its memberid is the organization used for the
        // versioning test and the dialog parameters.
        DynamicObject selectRow = orgTree.get(evt.getRowIndex());
        long currentOrgId = selectRow.getLong("memberid");
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, sceneId);
        boolean isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        String sceneNameTitle = sceneNode.getName();
        // In a versioned scenario an organization that is not versioned reads its data from the
        // referenced scenario, so both the id and the title name switch to that scene.
        if (isVersioned && !MergeEntityService.getInstance().isVersionedOrg(modelId, sceneId, yearId, periodId, currentOrgId)) {
            sceneId = (Long) sceneNode.getProperty("scenequote.id");
            sceneNameTitle = MemberReader.findScenaMemberById(modelId, sceneId).getName();
        }
        // Approval history cells: default-currency and converted-currency flow status, plain or
        // per stage.
        if (key.equals("flowstatus") || key.equals("pcflowstatus") || key.startsWith("flowstatusstage") || key.startsWith("pcflowstatusstage")) {
            FormShowParameter parameter = new FormShowParameter();
            // Converted-currency keys pass the pcdataid of the row, all others pass ecdataid, as
            // the business id whose approval history is shown.
            if (key.startsWith("pcflowstatus")) {
                parameter.setCustomParam("bizid", selectRow.getLong("pcdataid"));
            } else {
                parameter.setCustomParam("bizid", selectRow.getLong("ecdataid"));
            }
            String stageName = "";
            // For stage columns the stage level is the last character of the key, e.g.
            // "pcflowstatusstage2" gives "2", which finds the stage id and name in the lock plan.
            // With no plan (id not above 0) the maps stay empty and stageid is null.
            if (key.startsWith("flowstatusstage") || key.startsWith("pcflowstatusstage")) {
                Map<String, Long> planStageMap = new HashMap<>(16);
                Map<String, String> planStageNameMap = new HashMap<>(16);
                Long currentScenarioId = this.getCtrlId("scenario");
                Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, currentScenarioId, yearId, periodId);
                if (dataLockPlanInfo.p1 > 0L) {
                    for (Tuple<Long, String, String> stageItem : dataLockPlanInfo.p2) {
                        planStageMap.put(stageItem.p2, stageItem.p1);
                        planStageNameMap.put(stageItem.p2, stageItem.p3);
                    }
                }
                String stageLevel = key.substring(key.length() - 1);
                stageName = planStageNameMap.get(stageLevel);
                parameter.setCustomParam("stageid", planStageMap.get(stageLevel));
            }
            String title = "";
            if (key.equals("flowstatus")) {
                title = ResManager.loadKDString("组织默认币审批历史查看", "MergeControlListPlugin_69", "fi-bcm-formplugin", new Object[0]);
            } else if (key.equals("pcflowstatus")) {
                title = ResManager.loadKDString("组织折算币审批历史查看", "MergeControlListPlugin_70", "fi-bcm-formplugin", new Object[0]);
            } else if (key.startsWith("flowstatusstage")) {
                title = String.format(ResManager.loadKDString("%s默认币审批历史查看", "MergeControlListPlugin_71", "fi-bcm-formplugin", new Object[0]), stageName);
            } else if (key.startsWith("pcflowstatusstage")) {
                title = String.format(ResManager.loadKDString("%s折算币审批历史查看", "MergeControlListPlugin_72", "fi-bcm-formplugin", new Object[0]), stageName);
            }
            parameter.setCaption(title);
            parameter.setFormId("bcm_viewdealinfo");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        } else if (key.startsWith("pcflowstatus")) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("bizid", selectRow.getLong("pcdataid"));
            parameter.setFormId("bcm_viewdealinfo");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(parameter);
        } else if ("adjuststatus".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setCustomParam("enterType", "mergeView");
            parameter.setCustomParam("selectedOrgid", selectRow.getLong("memberid"));
            parameter.setCustomParam("adjustStatus", selectRow.getInt("adjuststatus"));
            parameter.setCustomParam("modelId", modelId);
            parameter.setCustomParam("scenarioId", sceneId);
            parameter.setCustomParam("yearId", yearId);
            parameter.setCustomParam("perioId", periodId);
            parameter.setFormId("bcm_rptadjust_list");
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        } else if ("chkstatus".equals(key)) {
            DynamicObject modeldo = (DynamicObject) this.getCtrl("model");
            DynamicObject scenariodo = (DynamicObject) this.getCtrl("scenario");
            DynamicObject yeardo = (DynamicObject) this.getCtrl("year");
            DynamicObject perioddo = (DynamicObject) this.getCtrl("period");
            StringBuilder title = new StringBuilder();
            title.append(DimTypesEnum.SCENARIO.getName()).append("：").append(sceneNameTitle).append(" | ");
            title.append(DimTypesEnum.YEAR.getName()).append("：").append(yeardo.getString("name")).append(" | ");
            title.append(DimTypesEnum.PERIOD.getName()).append("：").append(perioddo.getString("name")).append(" | ");
            title.append(DimTypesEnum.ENTITY.getName()).append("：").append(selectRow.getString("name"));
            FormShowParameter parameter = new FormShowParameter();
            Map<String, Pair<Long, String>> mergedim = new HashMap<>(8);
            mergedim.put("model", Pair.onePair(modeldo.getLong(ID), modeldo.getString("number")));
            mergedim.put("scenario", Pair.onePair(sceneId, scenariodo.getString("number")));
            mergedim.put("year", Pair.onePair(yeardo.getLong(ID), yeardo.getString("number")));
            mergedim.put("period", Pair.onePair(perioddo.getLong(ID), perioddo.getString("number")));
            mergedim.put("org", Pair.onePair(currentOrgId, selectRow.getString("number")));
            parameter.setCustomParam("mergedim", toByteSerialized(mergedim));
            // Without a process value the business process type falls back to the ERPT adjustment
            // type.
            parameter.setCustomParam("bpType", this.getProcess() != null ? this.getProcess() : AdjustTypeEnum.ERPT.getValue());
            parameter.setCustomParam("title", title);
            parameter.setFormId("bcm_mergecheckshowbybp");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The close callback id matches the branch in closedCallBack that opens the check
            // speech list in a new tab.
            parameter.setCloseCallBack(new CloseCallBack(this, "bcm_mergecheckshowbybp"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        String modelNumber = this.getCtrlNumber("model");
        // A process change reloads the grid only when all four filters are set; otherwise a tip is
        // shown and nothing reloads.
        if (PROCESS.equals(propName)) {
            if (modelId != null && sceneId != null && yearId != null && periodId != null) {
                this.reloadAllData();
                return;
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin", new Object[0]));
                return;
            }
        }
        // Only handles F7 values (a DynamicObject or null); other property types fall through with
        // no action.
        if (e.getChangeSet()[0].getNewValue() == null || e.getChangeSet()[0].getNewValue() instanceof DynamicObject) {
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            // Skips the update when the same member is picked again; it runs only when the ids
            // differ or either side is null.
            if (newValue == null || oldValue == null || newValue.getLong(ID) != oldValue.getLong(ID)) {
                if ("model".equals(propName)) {
                    // A new model resets every filter and empties the tree, since the old
                    // organizations belong to another model.
                    propertyChangedModelUse(new ArrayList<>(ALL_KEYS));
                    this.getModel().deleteEntryData(TREE_ENTITY);
                    setVisible();
                } else if ("entity".equals(propName)) {
                    // The new entity must exist in the member tree of the current model; if not,
                    // it is cleared, the saved selection is updated, and the method returns before
                    // reloading.
                    if (null != newValue && null != modelId) {
                        QFilter changeOrgFilter = (new QFilter("model", "=", modelId)).and(ID, "=", newValue.getLong(ID));
                        DynamicObject changeToOrg = QueryServiceHelper.queryOne("bcm_entitymembertree", PeriodConstant.getOrgSelectStr(), changeOrgFilter.toArray());
                        if (null == changeToOrg) {
                            this.getView().showTipNotification(ResManager.loadKDString("当前体系不存在该组织，已重置清空，请重新选择。", "MergeControlListPlugin_63", "fi-bcm-formplugin", new Object[0]));
                            this.getModel().setValue("entity", (Object) null);
                            savetUserSelectWhenOtherChange("entity", new UserSelectModel());
                            return;
                        }
                    }
                    // A notice shows only when the new entity's scheme name is not blank and
                    // differs from the old one, so moving inside one scheme stays quiet.
                    DynamicObject oldEntity = (DynamicObject) e.getChangeSet()[0].getOldValue();
                    String oldSchemeName = null;
                    if (oldEntity != null) {
                        oldSchemeName = mergeService.getSchemeNameById(oldEntity.getLong(ID));
                    }
                    DynamicObject newEntity = (DynamicObject) e.getChangeSet()[0].getNewValue();
                    if (newEntity != null) {
                        String schemeName = mergeService.getSchemeNameById(newEntity.getLong(ID));
                        if (StringUtils.isNotBlank(schemeName) && !schemeName.equals(oldSchemeName)) {
                            String msg = String.format(MergeMessage.TIP_SCHEMA.getText(), schemeName);
                            this.getView().showSuccessNotification(msg);
                        }
                    }
                    changeEntityF7ShowName(Boolean.FALSE);
                } else if (DIM_KEYS.contains(propName)) {
                    // A FALSE result from the dimension handler stops processing, and the entity,
                    // tree and visibility stay as they were.
                    Boolean isSureReturn = propertyChangedDimUse(propName, newValue, false, false);
                    if (Boolean.FALSE.equals(isSureReturn)) {
                        return;
                    }

                    // Scenario changes also decide whether the versioning buttons, the scene name
                    // column and the check status controls are visible.
                    if ("scenario".equals(propName)) {
                        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
                        this.getView().setVisible(Boolean.TRUE.equals(sceneNode.getProperty("isversioned")), ITEM_VERSIONED, ITEM_CANCEVERSIONED, "scenename");
                        updateCheckStatusView();
                    }
                    // With any filter missing the entity is cleared and the method returns, so the
                    // tree is not reloaded with partial filters.
                    if (modelId == null || sceneId == null || yearId == null || periodId == null) {
                        this.getModel().setValue("entity", (Object) null);
                        return;
                    }
                    // Passing true makes the entity check also reject organizations that are not
                    // in the merge for the new period, unless CM030 allows them.
                    changeEntityF7ShowName(true);
                }
                // Common tail for every accepted change: save the selection, rebuild the tree from
                // scratch, then refresh button and stage column visibility.
                saveUserSelect();
                loadEntityMember(true);
                setVisible();

                dealDataLockStage();
            }
        }
    }

    /**
     * Checks the selected entity against the merge structure of the chosen scenario, year and
     * period and clears it with a tip when it fails. When isNoMerge is true it also checks whether
     * the organization takes part in the merge.
     */
    private void changeEntityF7ShowName(boolean isNoMerge) {
        DynamicObject scenario = (DynamicObject) this.getValue("scenario");
        DynamicObject year = (DynamicObject) this.getValue("year");
        DynamicObject period = (DynamicObject) this.getValue("period");
        DynamicObject org = (DynamicObject) this.getValue("entity");
        if (!(scenario == null || year == null || period == null || org == null)) {

            // Filtering runs on a collection holding a clone, and that clone is written back as
            // the entity value at the end.
            CloneUtils cloneUtils = new CloneUtils(true, false);
            DynamicObject clone = (DynamicObject) cloneUtils.clone(org.getDataEntityType(), org);

            FilterOrgStructParam param = new FilterOrgStructParam(getModelId(), scenario.getLong(ID), year.getString("number"), period.getLong(ID));
            DynamicObjectCollection dys = new DynamicObjectCollection();

            dys.add(clone);

            EntityVersioningUtil.filterOrgsByMergeStruct(param,dys);
            // An empty result means the organization is not in the merge structure for that
            // period, so the entity is cleared.
            if (CollectionUtils.isEmpty(dys)) {
                getView().showTipNotification(ResManager.loadKDString("所选期间范围组织已发生变更，请重选择组织成员。", "MergeControlListPlugin_3", "fi-bcm-formplugin", new Object[0]));
                this.getModel().setValue("entity", (Object) null);
                return;
            }
            if (isNoMerge) {
                DynamicObjectCollection noMerge = OrgServiceHelper.getNoMergeOrgList(dys, this.getModelId(), scenario.getLong(ID), year.getLong(ID), period.getLong(ID));
                if (CollectionUtils.isNotEmpty(noMerge)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("“%s”,在此期间不参与合并。", "MergeControlListPlugin_4", "fi-bcm-formplugin", new Object[0]), noMerge.get(0).getString(FIELD_NAME)));
                    // The entity is kept only when the CM030 boolean parameter is on; otherwise an
                    // organization that does not merge in this period is cleared.
                    if (!(ConfigServiceHelper.getBoolParam(this.getModelId(), "CM030") && (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM030") || ConfigServiceHelper.getNonLeafOfCM030(this.getModelId())))) {
                        this.getModel().setValue("entity", (Object) null);
                        return;
                    }
                }
            }
            this.getModel().setValue("entity", (Object) clone);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Exit and lock archive need no filters or selection, and neither do the view-only items
        // in the switch below.
        if (itemKey.equals("exit")) {
            return;
        }
        if (itemKey.equals("lockarchive")) {
            this.showDataLockArchive();
            return;
        }
        switch (itemKey) {
            case "refresh":
                this.reloadAllData();
                return;
            case "showprogress":
                this.showMergeProgress((Long) null);
                return;
            case "showoperationlog":
                this.openOperationLog();
                return;
            case "showchkrecord":
                this.openChkReport();
                return;
            case "showadjustlist":
                this.openAdjustList();
                return;
            case "showworkpaper":
                this.openWorkPaperList();
                return;
            case "showcolumnconfig":
                return;
            case "showconfig":
                this.openShowConfig();
                return;
            // Export works by clicking the hidden real export button and then writes an export log
            // entry.
            case "elicitdata":
                Button button = (Button) this.getControl("elicit_data_real");
                button.click();
                writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.EXPORT.getMultiLangEnumBridge(), "Export"), new OPDescMultiLangEnumBridge("导出成功","MergeControlListPlugin_73","fi-bcm-formplugin",null));
                return;
        }
        Long modelId = this.getCtrlId("model");
        Long scenarioId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        Long entityId = this.getCtrlId("entity");
        // Every other action needs all five filters; a missing one gives the required-filters tip.
        if (modelId != null && scenarioId != null && yearId != null && periodId != null && entityId != null) {
            // getSelectRows throws a business exception when nothing is selected, so the actions
            // below always have at least one row.
            List<DynamicObject> selectRows = this.getSelectRows();
            if (selectRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
                return;
            }

            // Checked only when the model has lock dimensions: archived lock records for this
            // scenario, year and period block any period-checked action.
            if (LockScopeServiceHelper.isExistLockDim(this.getModelId()) && CHECK_PERIOD_KEYS.contains(itemKey)) {
                boolean lockArchive = StageServiceHelper.isLockArchive(modelId, scenarioId, yearId, periodId);
                if (lockArchive) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前情景、财年、期间下锁定记录已归档，无法进行操作，请前往分段锁定归档进行反归档。", "MergeControlListPlugin_68", "fi-bcm-formplugin", new Object[0]));

                    return;
                }
            }

            // With CM012 on, the data period status of the first selected organization must be
            // open.
            if (ConfigServiceHelper.getBoolParam(this.getModelId(), "CM012") && CHECK_PERIOD_KEYS.contains(itemKey)) {
                String orgNumber = this.getSelectRow().getString("number");
                if (!this.checkPeriodStatus(this.getModelId(), orgNumber, scenarioId, yearId, periodId, "datastatus")) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前组织数据期间已关闭或未开启，无法进行操作，请前往期间管理进行开启。", "MergeControlListPlugin_23", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }

            // Example under a quote scenario with 3 rows selected and 1 unversioned: all merge is
            // blocked because one row is unversioned, while calculate goes ahead because not all 3
            // are unversioned.
            if ((ALL_VERSIONED_KEYS.contains(itemKey) || PART_VERSIONED_KEYS.contains(itemKey)) && MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
                List<DynamicObject> notVersions = selectRows.stream().filter(d -> !d.getBoolean("isversioned")).collect(Collectors.toList());
                if ((ALL_VERSIONED_KEYS.contains(itemKey) && !notVersions.isEmpty()) || notVersions.size() == selectRows.size()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选组织未版本化。", "MergeControlListPlugin_58", "fi-bcm-formplugin", new Object[0]));
                    return;
                }
            }

            // Actions outside noLeafCheck also need a multi-selection made only of leaves;
            // onlySelectedLeafChk shows the tip itself when it fails.
            if (noLeafCheck.contains(itemKey) || this.onlySelectedLeafChk()) {
                long orgId = selectRows.get(0).getLong(ID);
                String orgNumber = selectRows.get(0).getString("number");
                // The first selected row is the primary organization, and the whole selection is
                // passed as the organization list.
                FixedItem fixedItem = this.getFixedItem();
                fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
                List<SimpleItem> orgList = selectRows.stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
                fixedItem.setOrgList(orgList);
                switch (itemKey) {
                    case ITEM_KEYMERGE:
                        // Key merge is checked first and then confirmed in a dialog; the actual
                        // run starts from closedCallBack.
                        ResultBox keyResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_KEYMERGE);
                        if (keyResult.isSuccess()) {
                            this.showConfirmDialog("bcm_mergeoneconfirm", ITEM_KEYMERGE, fixedItem);
                        } else {
                            getView().showTipNotification(keyResult.getMessageText());
                        }
                        break;
                    case ITEM_ALLMERGE:
                        ResultBox allResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_ALLMERGE);
                        if (allResult.isSuccess()) {
                            // All merge runs at once; a returned progress id opens the progress
                            // dialog, and a null id means no progress record exists.
                            Long mergeProgressId = mergeService.execAllMerge(fixedItem);
                            if (mergeProgressId != null) {
                                showMergeProgress(mergeProgressId);
                            } else {
                                getView().showTipNotification(
                                        ResManager.loadKDString("当前合并进度不存在，请重新执行”智能合并“操作。", "MergeControlListPlugin_7", "fi-bcm-formplugin", new Object[0]));
                            }
                        } else {
                            getView().showTipNotification(allResult.getMessageText());
                        }
                        break;
                    case ITEM_MERGE_SUM:
                        ResultBox mergeSumCheckResult = mergeService.checkMerge(fixedItem, OpItemEnum.EXEC_MERGE_SUM);
                        if (mergeSumCheckResult.isSuccess()) {
                            fixedItem.setOrgList(orgList);
                            // Merge sum goes to a real-time task job with the service's default
                            // merge condition instead of a dialog.
                            RealTimeJobHelper.createMergeSumTask(this, mergeService.defaultMergeCondition(), fixedItem);
                        } else {
                            getView().showTipNotification(mergeSumCheckResult.getMessageText());
                        }
                        break;
                    case ITEM_CAL:
                        // Calculate and convert use the same confirm form, told apart by the
                        // dialog type, and closedCallBack turns the confirmed condition into a
                        // task job.
                        ResultBox result = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CALCULATE);
                        if (result.isSuccess()) {
                            this.showConfirmDialog("bcm_mergecalconfirm", ITEM_CAL, fixedItem);
                        } else {
                            getView().showTipNotification(result.getMessageText());
                        }
                        break;
                    case ITEM_CONVERT:
                        ResultBox convResult = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CONVERT);
                        if (convResult.isSuccess()) {
                            this.showConfirmDialog("bcm_mergecalconfirm", ITEM_CONVERT, fixedItem);
                        } else {
                            getView().showTipNotification(convResult.getMessageText());
                        }
                        break;
                    case ITEM_CONTRIBUTE:
                        ResultBox contResult = mergeService.checkCalculate(fixedItem, OpItemEnum.EXEC_CONTRIBUTION);
                        if (contResult.isSuccess()) {
                            // Contribution starts right away with no confirmation and reports that
                            // it is running, not its result.
                            mergeService.execContribution(fixedItem);
                            String msg = String.format(ResManager.loadKDString("“%s”执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin", new Object[0]), OpItemEnum.EXEC_CONTRIBUTION.getName());
                            getView().showSuccessNotification(msg);
                        } else {
                            getView().showTipNotification(contResult.getMessageText());
                        }
                        break;
                    case ITEM_STAGEAPPR:
                        // Stage approve, commit and back share one step selection form; its result
                        // comes back as the stageop action.
                        this.openSelectStepForm(StageOpTypeEnum.APPR);
                        break;
                    case ITEM_STAGECOMMIT:
                        this.openSelectStepForm(StageOpTypeEnum.COMMIT);
                        break;
                    case ITEM_STAGEBACK:
                        this.openSelectStepForm(StageOpTypeEnum.BACK);
                        break;
                    case ITEM_ARCHIVE:
                        this.archive();
                        break;
                    case ITEM_CANCELARCHIVE:
                        this.cancelArchive();
                        break;
                    case ITEM_FORCECOMMIT:
                        this.openForceSelectStepForm();
                        break;
                    case ITEM_CHKCHECK:
                        this.chkCheck();
                        break;
                    case ITEM_COMPLETECHECK:
                    // Complete check and unaudit share one path; a confirm dialog appears only
                    // when non-leaf rows are selected.
                    case ITEM_UNAUDIT:
                        this.openSelectOrgForm(itemKey);
                        break;
                    case ITEM_VERSIONED:
                        this.openVerSelectForm(true);
                        break;
                    case ITEM_CANCEVERSIONED:
                        this.openVerSelectForm(false);
                        break;
                    case ITEM_MERGEREMINDER:
                    case ITEM_TASKREMINDER:
                        this.reminder(itemKey);
                        break;
                }
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间、组织不能为空。", "MergeControlListPlugin_6", "fi-bcm-formplugin", new Object[0]));
        }
    }

    private boolean checkSelectOneData() {
        // Shows the select-one-row tip and returns false when the selection list is empty.
        List<DynamicObject> selectRows = this.getSelectRows();
        if (selectRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
            return false;
        }
        return true;
    }


    @Override
    public Set<Long> unionPermEntityIds() {
        List<DynamicObject> selectRows = this.getSelectRows();
        if (CollectionUtils.isEmpty(selectRows)) {
            return Collections.emptySet();
        }
        return selectRows.stream().map(r -> r.getLong(ID)).collect(Collectors.toSet());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        // String results come only from the display configuration dialog; a blank string means it
        // was closed without a choice.
        if (returnData instanceof String) {
            String data = (String) evt.getReturnData();
            if (StringUtils.isEmpty(data)) {
                return;
            }
            if (ITEM_SHOWCONFIG.equals(actionId)) {
                this.showPageByConfig(data);
            }
        } else if (returnData instanceof MergeCondition) {
            MergeCondition condition = (MergeCondition) evt.getReturnData();
            // An unconfirmed condition means the confirm dialog was cancelled, so nothing runs.
            if (!condition.isConfirmed()) {
                return;
            }
            switch (actionId) {
                case ITEM_KEYMERGE:
                    this.executeCslInOne(condition);
                    break;
                case ITEM_CAL:
                    this.executeCalculateByTaskJob(condition);
                    break;
                case ITEM_CONVERT:
                    this.executeConvertByTaskJob(condition);
                    break;
                case ITEM_CHKCHECK:
                    // Check condition 1 checks only the selected organizations, and 2 includes
                    // their children.
                    if (1 == condition.getCheckCondition()) {
                        this.checkUpChk(false);
                    } else if (2 == condition.getCheckCondition()) {
                        this.checkUpChk(true);
                    }
                    break;
            }
        }
        // These branches run after the type checks above and branch on the action id alone.
        if (ITEM_STAGEOP.equals(actionId)) {
            Map<String, Object> resultMap = (Map) evt.getReturnData();
            if (resultMap == null) {
                return;
            }
            this.stageOp(resultMap);
        } else if (ITEM_COMPLETECHECK.equals(actionId) || ITEM_UNAUDIT.equals(actionId)) {
            if (evt.getReturnData() == null) {
                return;
            }
            Map<String, Object> resultMap = (Map) evt.getReturnData();
            // A data value of -1 means the confirm dialog was cancelled; "2" means the children
            // should be included.
            if (Objects.equals(Integer.valueOf(-1), resultMap.get("data"))) {
                return;
            }
            updateCheckStatus(actionId, Objects.equals("2", String.valueOf(resultMap.get("data"))));
        } else if ("bcm_mergecheckshowbybp".equals(actionId) && evt.getReturnData() != null) {
            // The check dialog returns a serialized FormShowParameter; its custom parameters plus
            // the model id open the check speech list as a tab of the parent view.
            FormShowParameter parameter = (FormShowParameter) deSerializedBytes(evt.getReturnData().toString());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setParentPageId(this.getView().getParentView().getPageId());
            showParameter.setParentFormId(this.getView().getParentView().getFormShowParameter().getFormId());
            Map<String, Object> customParams = parameter.getCustomParams();
            customParams.put("KEY_MODEL_ID", String.valueOf(getModelId()));
            showParameter.setCustomParams(customParams);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setFormId("bcm_chkspeechlist");
            this.getView().showForm(showParameter);
        } else if ("calculateTaskCloseBack".equals(actionId) || "convertTaskCloseBack".equals(actionId) || "mergeSumTaskCloseBack".equals(actionId)) {
            if (returnData != null) {
                String taskInfoJson = (String) ((Map) returnData).get("taskinfo");
                JSONObject taskInfo = JSONObjectUtil.parseObjectOrder(taskInfoJson);
                // Task results arrive as JSON under "taskinfo"; data.success reloads the grid,
                // otherwise every entry of data.error becomes a "key:value" line in one message.
                boolean success = taskInfo.getJSONObject("data").getBoolean("success");
                if (success) {
                    this.reloadAllData();
                    getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "MergeControlListPlugin_59", "fi-bcm-formplugin", new Object[0]));
                } else {
                    JSONObject errorInfo = taskInfo.getJSONObject("data").getJSONObject("error");
                    Set<Map.Entry<String, Object>> entries = errorInfo.entrySet();
                    List<String> errorMsgItem = new ArrayList<>(entries.size());
                    for (Map.Entry<String, Object> entry : entries) {
                        errorMsgItem.add(entry.getKey() + ":" + entry.getValue());
                    }
                    String title = ResManager.loadKDString("执行失败情况", "MergeControlListPlugin_67", "fi-bcm-formplugin", new Object[0]);
                    getView().showMessage(title, Joiner.on("\n").join(errorMsgItem), MessageTypes.Default);
                }
            }
        } else if (ITEM_VERSIONED.equals(actionId)) {
            Map<String, Object> resultMap = (Map) evt.getReturnData();
            if (resultMap == null) {
                return;
            }
            this.versioned(resultMap);
        } else if (ITEM_CANCEVERSIONED.equals(actionId)) {
            Map<String, Object> conMap = (Map) evt.getReturnData();
            if (conMap == null) {
                return;
            }
            this.cancelVersioned(conMap);
        } else if ("mergeProgress".equals(actionId)) {
            this.reloadAllData();
        }
    }

    /**
     * Builds the operation context from the five filters; callers must have checked that all are
     * set, as a null filter makes getLong fail. Most callers then replace the organization or
     * organization list with the selection.
     */
    private FixedItem getFixedItem() {
        DynamicObject modelDy = this.getCtrl("model");
        DynamicObject scenarioDy = this.getCtrl("scenario");
        DynamicObject yearDy = this.getCtrl("year");
        DynamicObject periodDy = this.getCtrl("period");
        DynamicObject entityDy = this.getCtrl("entity");
        FixedItem ctx = FixedItem.newOne(
                SimpleItem.newOne(modelDy.getLong(ID), modelDy.getString("number")),
                SimpleItem.newOne(scenarioDy.getLong(ID), scenarioDy.getString("number")),
                SimpleItem.newOne(yearDy.getLong(ID), yearDy.getString("number")),
                SimpleItem.newOne(periodDy.getLong(ID), periodDy.getString("number")),
                SimpleItem.newOne(entityDy.getLong(ID), entityDy.getString("number")));
        return ctx;
    }

    private void setVisible() {
        boolean mergePerm = true;
        boolean rptPerm = true;
        try {
            // The second permission is tested only when the first fails; "calculate" stays visible
            // when either permission passes.
            doCheckPermission("bcm_mergecontrollist", "/=NALZ=PRF4B");
        } catch(KDBizException e) {
            mergePerm = false;
        }
        if(!mergePerm) {
            try {
                doCheckPermission("bcm_mergecontrollist", "/=NAJMRI3LY0");
            } catch(KDBizException e) {
                rptPerm = false;
            }
        }
        this.getView().setVisible(rptPerm, "calculate");

        Long modelId = this.getCtrlId("model");
        if (modelId != null) {
            // Stage approval appears only when the model has flow steps that come before it.
            DynamicObjectCollection flowSteps = FlowStepServiceHelper.getBeforeFlowSteps(modelId);
            this.getView().setVisible(!flowSteps.isEmpty(), ITEM_STAGEAPPR);
            // Force commit, reminder and contribution each follow a boolean parameter of the
            // model.
            boolean boolParam = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM025.getNumber());
            this.getView().setVisible(boolParam, ITEM_FORCECOMMIT);
            boolean isNotice = ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.IS_NOTICE_BY_REMINDER.getNumber());
            this.getView().setVisible(isNotice, ITEM_REMINDER);
            boolean isContribution = ConfigServiceHelper.getBoolParam(modelId,"isContribution");
            this.getView().setVisible(isContribution,ITEM_CONTRIBUTE);
            updateCheckStatusView();
        }
        String modelNumber = this.getCtrlNumber("model");
        Long sceneId = this.getCtrlId("scenario");
        boolean isVersioned = false;
        // In a versioned scenario the versioning buttons and scene name column appear and the
        // stage and archive buttons are disabled.
        if (sceneId != null && modelNumber != null) {
            IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelNumber, sceneId);
            isVersioned = Boolean.TRUE.equals(sceneNode.getProperty("isversioned"));
        }
        this.getView().setVisible(isVersioned, ITEM_VERSIONED, ITEM_CANCEVERSIONED, "scenename");
        this.getView().setEnable(!isVersioned, ITEM_STAGEAPPR, ITEM_STAGECOMMIT, ITEM_STAGEBACK, ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_FORCECOMMIT);
    }

    private void dealDataLockStage() {

        // Skipped when the page is hosted by the merge monitor card, which keeps its own column
        // layout.
        if (this.isFromCardMonitor()) {
            return;
        }
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        // Without full filters, or with no valid lock plan, the archive button and all stage
        // columns are hidden.
        if (modelId == null || sceneId == null || yearId == null || periodId == null) {
            this.getView().setVisible(Boolean.FALSE, "lockarchive");
            setStepVisible(Boolean.FALSE, null);
            return;
        }
        Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, sceneId, yearId, periodId);
        if (dataLockPlanInfo.p1 <= 0L || dataLockPlanInfo.p2.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "lockarchive");
            setStepVisible(Boolean.FALSE, null);
        } else {
            EntryGrid grid = this.getControl(TREE_ENTITY);
            List<String> steps = new ArrayList<>(16);
            // Each plan stage gives a level key (p2) for the column keys and a display name (p3)
            // for the stage group header.
            for (Tuple<Long, String, String> tuple : dataLockPlanInfo.p2) {
                steps.add(tuple.p2);
                String stageLevelKey = "stagegroup" + tuple.p2;
                grid.setColumnProperty(stageLevelKey, "header", new LocaleString(tuple.p3));
            }
            // All default stage columns are hidden first, so only the levels in the current plan
            // are shown again.
            setStepVisible(Boolean.FALSE, null);
            setStepVisible(Boolean.TRUE, steps);

            this.getView().setVisible(Boolean.TRUE, "lockarchive");
        }
    }

    /**
     * With a null list the default levels "1" to "5" are used; each level switches its stage group
     * plus its flow, converted flow and check status columns.
     */
    private void setStepVisible(boolean isVisible, List<String> steps) {
        steps = steps == null ? Lists.newArrayList("1", "2", "3", "4", "5") : steps;
        steps.forEach(item -> this.getView().setVisible(isVisible, ("stagegroup" + item), ("flowstatusstage" + item), ("pcflowstatusstage" + item), ("chkstatusstage" + item)));
    }

    /**
     * Switches the main toolbar actions together; used when a top-level or non-leaf row is
     * clicked.
     */
    private void setBtnEnableStatus(boolean enabled) {
        this.getView().setEnable(enabled, ITEM_KEYMERGE,
                ITEM_ALLMERGE,
                "showprogress",
                "showoperationlog",
                "calculate",
                ITEM_CAL,
                ITEM_CONVERT,
                ITEM_CONTRIBUTE,
                ITEM_MERGE_SUM,
                ITEM_CHKCHECK,
                "showchkrecord",
                "showworkpaper",
                "showadjustlist",
                ITEM_COMPLETECHECK,
                ITEM_UNAUDIT,
                ITEM_REMINDER);
    }

    private void resetStatusMultiSelect() {
        // With several rows only the single-organization actions are disabled, and the scene
        // versioning rules are applied on top.
        this.getView().setEnable(false, SINGLE_OPTION_KEYS);
        resetClickControlBySceneVersion();
    }

    private void resetStatusOnEntryClick(int rowidx) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TREE_ENTITY);
        // A row index past the entry size is ignored.
        if (entryEntity.size() < rowidx + 1) {
            return;
        }
        DynamicObject selectRow = entryEntity.get(rowidx);
        // A level "1" row disables the main actions, and the versioning adjustment is not applied
        // afterwards.
        if ("1".equals(selectRow.getString("level"))) {
            setBtnEnableStatus(false);
        } else {
            if (!selectRow.getBoolean("isleaf")) {
                setBtnEnableStatus(true);
            } else {
                // A leaf row cannot merge or send reminders but keeps calculation, conversion,
                // checks, stage and viewing actions.
                this.getView().setEnable(false, new String[]{ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM, "reminder"});
                this.getView().setEnable(true, new String[]{"calculate", ITEM_CAL,
                        ITEM_CONVERT, ITEM_CONTRIBUTE, ITEM_CHKCHECK, "showchkrecord", "refresh", ITEM_ARCHIVE, ITEM_CANCELARCHIVE, ITEM_STAGECOMMIT, ITEM_STAGEAPPR, ITEM_STAGEBACK, ITEM_FORCECOMMIT, "stagestart", "showprogress", "showoperationlog", "showworkpaper", "showadjustlist", ITEM_COMPLETECHECK, ITEM_UNAUDIT});
            }
            this.resetClickControlBySceneVersion();
        }
    }

    private void resetClickControlBySceneVersion() {
        Long modelId = this.getCtrlId("model");
        Long scenarioId = this.getCtrlId("scenario");
        if (!(modelId == null || scenarioId == null)) {
            List<DynamicObject> selectRows = this.getSelectRows();
            // Under a quote scenario: all-versioned actions are enabled only when every selected
            // row is versioned, partial ones when at least one is.
            if (MergeControlHelper.isQuoteScene(modelId, scenarioId)) {
                List<DynamicObject> notVersions = selectRows.stream().filter(d -> !d.getBoolean("isversioned")).collect(Collectors.toList());
                this.getView().setEnable(!selectRows.isEmpty() && notVersions.isEmpty(), ALL_VERSIONED_KEYS.toArray(new String[0]));
                this.getView().setEnable(!selectRows.isEmpty() && notVersions.size() < selectRows.size(), PART_VERSIONED_KEYS.toArray(new String[0]));
            }
            // Any leaf in the selection disables all three merge actions, since merging needs
            // parent organizations.
            if (this.getSelectRows().stream().anyMatch(e -> e.getBoolean("isleaf"))) {
                this.getView().setEnable(false, ITEM_KEYMERGE, ITEM_ALLMERGE, ITEM_MERGE_SUM);
            }
        }
    }

    /**
     * Opens a confirm form whose action id is the item key, so closedCallBack can send the
     * confirmed condition to the right executor.
     */
    private void showConfirmDialog(String formId, String itemName, FixedItem fixedItem) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        if (itemName.equals(ITEM_CONVERT)) {
            showParameter.setCaption(ResManager.loadKDString("报表折算操作确认", "MergeControlListPlugin_11", "fi-bcm-formplugin", new Object[0]));
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("dialogtype", itemName);
        showParameter.setCustomParam("modelId", this.getCtrlId("model"));
        showParameter.setCustomParam("scenarioId", this.getCtrlId("scenario"));
        showParameter.setCustomParam("yearId", this.getCtrlId("year"));
        showParameter.setCustomParam("yearNum", this.getCtrlNumber("year"));
        showParameter.setCustomParam("periodId", this.getCtrlId("period"));
        // The operation context goes along as a Base64 string so the confirm form can rebuild it.
        showParameter.setCustomParam("ctxContext", SerializationUtils.serializeToBase64(fixedItem));
        DynamicObject selectRow = this.getSelectRow();
        // For a non-leaf first row its number and memberid are passed as the selected
        // organization.
        if (!selectRow.getBoolean("isleaf")) {
            showParameter.setCustomParam("selectOrgNumber", selectRow.getString("number"));
            showParameter.setCustomParam("selectOrgId", selectRow.getLong("memberid"));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, itemName);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    private void showMergeProgress(Long mergeProgressId) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_showprogress");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("KEY_MODEL_ID", this.getCtrlId("model"));
        param.setCustomParam("scenario", this.getCtrlId("scenario"));
        param.setCustomParam("year", this.getCtrlId("year"));
        param.setCustomParam("period", this.getCtrlId("period"));
        param.setCloseCallBack(new CloseCallBack(this, "mergeProgress"));
        // A null progress id opens the progress list for the period without focusing one merge
        // run.
        if (mergeProgressId != null) {
            param.setCustomParam("mergeProgressId", mergeProgressId);
        }
        this.getView().showForm(param);
    }

    private void showPageByConfig(String data) {
        // Stores the chosen page item in the page cache; "show_table" makes loadEntityMember fill
        // a flat table and lets the entity F7 skip the permission check.
        HashMap<String, Object> returnData = (HashMap) SerializationUtils.fromJsonString(data, HashMap.class);
        String pageItem = returnData.get(PAGE_ITEM).toString();
        this.getPageCache().put(PAGE_ITEM, pageItem);
        loadEntityMember(true);
    }

    private void openOperationLog() {
        // The page id comes from this page's id, so a second click activates the open log tab
        // instead of opening another.
        String pageId = this.getView().getPageId() + "mergeoperationlog";

        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IFormView mainPageView = view.getMainView();
        IFormView childView = null;

        if (null != mainPageView) {
            childView = mainPageView.getView(pageId);
        }

        if (childView == null) {
            Long modelId = this.getCtrlId("model");
            if (modelId == null) {
                this.getView().showTipNotification(ResManager.loadKDString("未选择体系。", "MergeControlListPlugin_0", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            FormShowParameter param = new FormShowParameter();
            param.setPageId(pageId);
            param.setFormId("bcm_mergeoperationlog");
            param.setCustomParam("fromMerge", true);
            param.setCustomParam("model", modelId);
            param.setCustomParam("scenario", this.getCtrlId("scenario"));
            param.setCustomParam("year", this.getCtrlId("year"));
            param.setCustomParam("period", this.getCtrlId("period"));
            // The first selected row's id filters the log to that organization; getSelectRow
            // throws when nothing is selected.
            DynamicObject selectedRow = getSelectRow();
            param.setCustomParam("selectedOrgid", selectedRow.getString("id"));

            param.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            // The log opens through the parent view when one exists, and sendFormAction pushes
            // that view's queued actions to the client.
            if (null != parentView) {
                parentView.showForm(param);
                view.sendFormAction(parentView);
            } else {
                this.getView().showForm(param);
            }
        } else {
            childView.activate();
            view.sendFormAction(childView);
        }

    }

    private void openSelectStepForm(StageOpTypeEnum opEnum) {
        openSelectStepForm(opEnum, false);
    }

    private void openSelectStepForm(StageOpTypeEnum opEnum, boolean isForce) {
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        boolean isShowStage = false;
        // Stage choices show only when a lock plan with stages exists for the full filter set.
        if (!(modelId == null || sceneId == null || yearId == null || periodId == null)) {
            Pair<Long, List<Tuple<Long, String, String>>> dataLockPlanInfo = StageServiceHelper.getDataLockPlanInfo(modelId, sceneId, yearId, periodId);
            if (dataLockPlanInfo.p1 > 0L && !dataLockPlanInfo.p2.isEmpty()) {
                isShowStage = true;
            }
        }
        FormShowParameter param = new FormShowParameter();
        param.setCaption(opEnum.getText());
        param.setFormId("bcm_selectflowstep");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("modelId", modelId);
        param.setCustomParam("sceneId", sceneId);
        param.setCustomParam("yearId", yearId);
        param.setCustomParam("periodId", periodId);
        param.setCustomParam("isShowStage", isShowStage);
        param.setCustomParam("stageaction", opEnum.getCode());
        param.setCloseCallBack(new CloseCallBack(this, ITEM_STAGEOP));
        StyleCss css = new StyleCss();
        css.setWidth("520");
        // The dialog is 200 pixels taller when stages are shown, and approval uses a 60 pixel
        // taller form than commit or back.
        if (opEnum == StageOpTypeEnum.APPR) {
            css.setHeight(isShowStage ? "655" : "455");
        } else {
            css.setHeight(isShowStage ? "595" : "395");
        }

        // Force commit reuses the commit form with the forcecommit flag added.
        if (isForce) {
            param.setCustomParam("forcecommit", true);
        }

        param.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(param);
    }

    private void openForceSelectStepForm() {
        StageOpTypeEnum opEnum = StageOpTypeEnum.COMMIT;
        openSelectStepForm(opEnum, true);
    }

    private void openChkReport() {
        IFormView mainPageView = this.getView().getMainView();
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        int[] selectRows = ((TreeEntryGrid) getControl(TREE_ENTITY)).getSelectRows();
        // Uses the first selected row, or row 0 when nothing is selected, so the report can open
        // without a selection.
        DynamicObject treeEntity = this.getModel().getEntryEntity(TREE_ENTITY).get((selectRows == null || selectRows.length == 0) ? 0 : selectRows[0]);
        long treeEntityId = 0L;
        // The organization id stays 0 for a row whose number is null or "Entity", and the scheme
        // lookup then gets 0.
        if (treeEntity.get("number") != null && !"Entity".equals(treeEntity.get("number"))) {
            treeEntityId = treeEntity.getLong(ID);
        }
        String cslSchemeId = this.mergeService.getSchemeById(this.getCtrlId("model"), treeEntityId);
        // Each organization gets its own tab id; an open tab is reused and its filters are updated
        // to the current values.
        String pageId = this.getView().getPageId() + "openChkReport" + treeEntityId;
        if (mainPageView != null && mainPageView.getView(pageId) != null) {
            IFormView pageView = mainPageView.getView(pageId);
            pageView.getModel().setValue("model", modelId);
            pageView.getModel().setValue("scenario", sceneId);
            pageView.getModel().setValue("year", yearId);
            pageView.getModel().setValue("period", periodId);
            pageView.getModel().setValue("cslscheme", cslSchemeId);
            pageView.activate();
            this.getView().sendFormAction(pageView);
        } else {
            // Before a new report tab opens, the tab recorded in the page cache is closed, so one
            // report tab per page stays open.
            if (mainPageView != null && getPageCache().get(CACHE_CHK_REPORT_TAB) != null) {
                IFormView view = mainPageView.getView(getPageCache().get(CACHE_CHK_REPORT_TAB));
                if (view != null) {
                    view.close();
                    this.getView().sendFormAction(view);
                }
            }
            getPageCache().put(CACHE_CHK_REPORT_TAB, pageId);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_chkspeechlist");
            showParameter.setPageId(pageId);
            IFormView pageView = this.getView().getParentView();
            if (pageView != null) {
                showParameter.setParentPageId(this.getView().getParentView().getPageId());
            }

            showParameter.setCustomParam("page", "MergeControl");
            showParameter.setCustomParam("model", modelId);
            showParameter.setCustomParam("scenario", sceneId);
            showParameter.setCustomParam("year", yearId);
            showParameter.setCustomParam("period", periodId);
            showParameter.setCustomParam("entity", treeEntity.getString(ID));
            showParameter.setCustomParam("cslscheme", cslSchemeId);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
            if (pageView == null) {
                pageView = this.getView();
            }

            pageView.showForm(showParameter);
        }

    }

    private void openAdjustList() {
        if (checkSelectOneData()) {
            IFormView mainPageView = this.getView().getMainView();
            DynamicObject selectedRow = this.getSelectRow();
            // The tab id includes the memberid, so each organization gets one adjustment list tab
            // that later clicks activate.
            String pageId = this.getView().getPageId() + "adjust" + selectedRow.getString("memberid");
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView pageView = mainPageView.getView(pageId);
                pageView.activate();
                this.getView().sendFormAction(pageView);
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("bcm_rptadjust_list");
                formShowParameter.setPageId(pageId);
                formShowParameter.setStatus(OperationStatus.EDIT);
                formShowParameter.setCustomParam("enterType", "mergeView");
                formShowParameter.setCustomParam("selectedOrgid", selectedRow.getLong("memberid"));
                formShowParameter.setCustomParam("adjustStatus", selectedRow.getInt("adjuststatus"));
                formShowParameter.setCustomParam("modelId", this.getCtrlId("model"));
                formShowParameter.setCustomParam("scenarioId", this.getCtrlId("scenario"));
                formShowParameter.setCustomParam("yearId", this.getCtrlId("year"));
                formShowParameter.setCustomParam("perioId", this.getCtrlId("period"));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                IFormView pageView = this.getView().getParentView();
                if (pageView == null) {
                    pageView = this.getView();
                }

                pageView.showForm(formShowParameter);
                this.getView().sendFormAction(pageView);
            }

        }
    }

    private void openWorkPaperList() {
        if (checkSelectOneData()) {
            DynamicObject selectedRow = this.getSelectRow();
            IFormView mainPageView = this.getView().getMainView();
            String pageId = this.getView().getPageId() + "workpaper" + selectedRow.getString("memberid");
            if (mainPageView != null && mainPageView.getView(pageId) != null) {
                IFormView pageView = mainPageView.getView(pageId);
                pageView.activate();
                this.getView().sendFormAction(pageView);
            } else {
                ListShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("bcm_workpaper_list");
                formShowParameter.setPageId(pageId);
                formShowParameter.setCustomParam("KEY_MODEL_ID", this.getCtrlId("model"));
                formShowParameter.setCustomParam("model", this.getCtrlId("model"));
                formShowParameter.setCustomParam("scenario", this.getCtrlId("scenario"));
                formShowParameter.setCustomParam("year", this.getCtrlId("year"));
                formShowParameter.setCustomParam("period", this.getCtrlId("period"));
                // The guide page flag of this page is passed on to the work paper list.
                formShowParameter.setCustomParam("common_guide_page", this.getView().getFormShowParameter().getCustomParam("common_guide_page"));
                formShowParameter.setCustomParam("selectedOrgid", selectedRow.getString("memberid"));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCaption(ResManager.loadKDString("工作底稿列表", "MergeControlListPlugin_51", "fi-bcm-formplugin", new Object[0]));
                IFormView pageView = this.getView().getParentView();
                if (pageView == null) {
                    pageView = this.getView();
                }

                pageView.showForm(formShowParameter);
                this.getView().sendFormAction(pageView);
            }

        }
    }

    private void openShowConfig() {
        // Needs model, scenario, year and period; the current page item is passed so the dialog
        // opens on the active choice.
        if (this.checkSelectParam(true)) {
            FormShowParameter showParameter = new FormShowParameter();
            if (this.getPageCache().get(PAGE_ITEM) != null) {
                showParameter.setCustomParam(PAGE_ITEM, this.getPageCache().get(PAGE_ITEM));
                this.getView().setVisible("show_table".equals(this.getPageCache().get(PAGE_ITEM)), "elicit_data");
            }

            showParameter.setFormId("bcm_showconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_SHOWCONFIG);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }

    }

    private void openVerSelectForm(boolean isVersioned) {
        // One confirm form serves both directions; the callback id sends the result to versioned
        // or cancelVersioned.
        OpItemEnum opEnum = isVersioned ? OpItemEnum.VERSION : OpItemEnum.CANCELVERSION;
        FormShowParameter param = new FormShowParameter();
        param.setCaption(opEnum.getName());
        param.setFormId("bcm_versionedconfirm");
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setCustomParam("isVersioned", isVersioned);
        param.setCloseCallBack(new CloseCallBack(this, isVersioned ? ITEM_VERSIONED : ITEM_CANCEVERSIONED));
        this.getView().showForm(param);
    }

    private boolean checkSelectParam(boolean showTips) {
        // Returns true when all four filters are set; the tip shows only on request.
        DynamicObject modelDyn = (DynamicObject) this.getCtrl("model");
        DynamicObject sceneDyn = (DynamicObject) this.getCtrl("scenario");
        DynamicObject yearDyn = (DynamicObject) this.getCtrl("year");
        DynamicObject periodDyn = (DynamicObject) this.getCtrl("period");
        if (!(modelDyn == null || sceneDyn == null || yearDyn == null || periodDyn == null)) {
            return true;
        }
        if (showTips) {
            this.getView().showTipNotification(ResManager.loadKDString("体系、情景、财年、期间不能为空。", "MergeControlListPlugin_2", "fi-bcm-formplugin", new Object[0]));
        }

        return false;
    }

    private void loadEntityMember(boolean isClearCache) {
        Long modelId = this.getCtrlId("model");
        Long sceneId = this.getCtrlId("scenario");
        Long yearId = this.getCtrlId("year");
        Long periodId = this.getCtrlId("period");
        Long entityId = this.getCtrlId("entity");
        String pageItem = (String) this.getPageCache().get(PAGE_ITEM);
        if (modelId != null && sceneId != null && yearId != null && periodId != null && entityId != null) {
            // Ids of 0 or below skip the rate-organization and permission checks but still reach
            // the query below.
            if (!(modelId <= 0L || entityId <= 0L)) {
                if (CslSchemeServiceHelper.checkOrgIsRateOrgById(modelId, entityId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择非汇率组织视图的组织。", "MergeControlListPlugin_62", "fi-bcm-formplugin", new Object[0]));
                    this.getModel().setValue("entity", (Object) null);
                    return;
                }

                // In table mode the entity permission check is skipped; in tree mode an entity
                // without permission clears the grid and the filter.
                if (!"show_table".equals(pageItem)) {
                    PermissionService instance = PermissionServiceImpl.getInstance(modelId);
                    Long dimId = MemberReader.getDimensionIdByNum(modelId, "Entity");
                    if (instance.hasNoPerm(dimId, entityId)) {
                        this.getModel().deleteEntryData(TREE_ENTITY);
                        this.getView().showTipNotification(ResManager.loadKDString("当前组织无权，请选择其他有权限的组织。", "MergeControlListPlugin_66", "fi-bcm-formplugin", new Object[0]));
                        this.getModel().setValue("entity", (Object) null);
                        return;
                    }
                }
            }

            this.getModel().deleteEntryData(TREE_ENTITY);
            EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
            // Loads the entity and its children for the current filters; the process value and
            // monitor flag change which rows and columns come back.
            DynamicObjectCollection orgTree = mergeService.queryMergeControlEntity(this.getFixedItem(), entityId, entityType, pageItem, true, this.getProcess(), this.isFromCardMonitor());
            if (CollectionUtils.isNotEmpty(orgTree)) {
                List<String> properties = mergeService.getProperties(modelId, sceneId, yearId, periodId, this.isFromCardMonitor());
                if (!"show_table".equals(pageItem)) {
                    TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
                    // The first row's level is the root level, and createTreeEntry builds the
                    // hierarchy from it.
                    int parentLevel = orgTree.get(0).getInt("level");
                    int[] re = TreeEntryEntityUtil.createTreeEntry(this.getView(), orgTree, properties, String.valueOf(parentLevel), false);
                    // Only a full load collapses the tree and selects the root; a reload keeps the
                    // expansion that reloadAllData restores.
                    if (isClearCache) {
                        treeEntry.setCollapse(false);
                        treeEntry.collapse(re);
                        treeEntry.selectRows(0);
                    }
                } else {
                    // Table mode inserts rows in bulk, each row being the values of the properties
                    // in the order getProperties returned them.
                    BatchInsertService<DynamicObject> bs = new BatchInsertService<>(TREE_ENTITY, properties.toArray(new String[0]));
                    bs.batchCreateNewEntryRow(this.getView(), orgTree, (mcData) -> {
                        List<Object> mcRowData = new ArrayList<>(10);
                        properties.forEach((p) -> {
                            mcRowData.add(mcData.get(p));
                        });
                        return mcRowData.toArray();
                    });
                }
            }

            this.getView().setVisible("show_table".equals(pageItem), "elicitdata");
            this.getView().updateView(TREE_ENTITY);
        } else {
            this.getModel().deleteEntryData(TREE_ENTITY);
        }
    }

    private void reloadAllData() {
        TreeEntryGrid treeEntry = this.getControl(TREE_ENTITY);
        // Rebuilds the grid without collapsing it, then reads the expanded node ids from the grid
        // to open them again.
        this.loadEntityMember(false);
        this.getView().setVisible(false, "elicit_data");
        if ("show_table".equals(this.getPageCache().get(PAGE_ITEM))) {
            this.getView().setVisible(true, "elicit_data");
        } else {
            List<Integer> rows = new ArrayList<>(10);
            List<String> exids = new ArrayList<>(10);
            Object expandNodes = treeEntry.getExpandNodes();
            if (Objects.nonNull(expandNodes)) {
                exids.addAll((List) expandNodes);
            }

            // re-expand the nodes that were open before the reload, one level at a time
            while (CollectionUtils.isNotEmpty(exids)) {
                DynamicObjectCollection objs = this.getModel().getEntryEntity(TREE_ENTITY);
                // Each pass finds the first row past the root whose id is still expanded, removes
                // that id and loads that row's children. Example: ids A and B with B under A give
                // two passes, since B's row exists only after A expands.
                for (int i = 1; i < objs.size(); ++i) {
                    if (exids.contains(objs.get(i).getString(ID))) {
                        rows.add(i);
                        exids.remove(objs.get(i).getString(ID));
                        break;
                    }
                }
                // Stops when no remaining id matches a loaded row, e.g. a node that no longer
                // exists in the period.
                if (CollectionUtils.isEmpty(rows)) {
                    break;
                }
                for (Integer rid : rows) {
                    this.addChildRows(rid);
                }
                rows.clear();
            }

            updateCheckStatusView();

            dealDataLockStage();
        }
    }

    private int[] addChildRows(int rowKey) {
        // Returns an empty array when the row is missing or when the next row is already its
        // loaded child.
        DynamicObject obj = this.getModel().getEntryRowEntity(TREE_ENTITY, rowKey);
        if (obj == null) {
            return new int[0];
        } else {
            long pid = (Long) obj.get(ID);
            try {
                DynamicObject next = this.getModel().getEntryRowEntity(TREE_ENTITY, rowKey + 1);
                // A following row whose pid equals this row's id and whose number is not blank
                // means the children were loaded before.
                if (next != null && next.getLong("pid") == pid && StringUtils.isNotBlank(next.getString("number"))) {
                    return new int[0];
                }
            } catch (Exception t) {
                // A failure reading the next row is logged, and the children are then queried as
                // if none were loaded.
                log.error(String.format("MergeControlListPlugin - addChildRows:%n%s", ThrowableHelper.toString(t)));
            }

            Long modelId = this.getCtrlId("model");
            Long sceneId = this.getCtrlId("scenario");
            Long yearId = this.getCtrlId("year");
            Long periodId = this.getCtrlId("period");
            if (!(modelId == null || sceneId == null || yearId == null || periodId == null)) {
                EntryType entityType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(TREE_ENTITY);
                // Children are inserted right under rowKey, and the returned indexes tell
                // queryTreeNodeChildren which rows to collapse.
                DynamicObjectCollection orgChildren = mergeService.queryMergeControlEntity(this.getFixedItem(), pid, entityType, null, false, this.getProcess(), this.isFromCardMonitor());
                List<String> properties = this.mergeService.getProperties(modelId, sceneId, yearId, periodId, this.isFromCardMonitor());
                return TreeEntryEntityUtil.insertTreeEntry(this.getView(), orgChildren, properties, rowKey, pid, false);
            } else {
                return new int[0];
            }
        }
    }

    private void saveUserSelect() {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), "model");
        String sceneId = UserSelectUtil.getF7SelectId(this.getView(), "scenario");
        String yearId = UserSelectUtil.getF7SelectId(this.getView(), "year");
        String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
        String entityId = UserSelectUtil.getF7SelectId(this.getView(), "entity");
        // The selection is stored only when all five filters are set, so a partial state never
        // replaces the saved one.
        if (!StringUtils.isBlank(modelId) && !StringUtils.isBlank(sceneId) && !StringUtils.isBlank(yearId) && !StringUtils.isBlank(periodId) && !StringUtils.isBlank(entityId)) {
            UserSelectModel userModel = new UserSelectModel();
            userModel.setApplication(ModelUtil.queryApp(this.getView()));
            userModel.setModel(modelId);
            userModel.setScene(sceneId);
            userModel.setPeriod(periodId);
            userModel.setYear(yearId);
            userModel.setOrg(entityId);
            userModel.setModifier(RequestContext.getOrCreate().getUserId());
            UserSelectUtil.savetUserSelect(userModel);
        }
    }

    private boolean onlySelectedLeafChk() {
        boolean result = true;
        List<DynamicObject> rows = this.getSelectRows();
        // One selected row always passes; with several, any non-leaf shows a tip and fails. The
        // cleared list is a new one from getSelectRows.
        if (rows.size() < 2) {
            rows.clear();
            return true;
        } else {
            long count = rows.stream().filter((t) -> !t.getBoolean("isleaf")).count();
            if (count > 0L) {
                result = false;
                this.getView().showTipNotification(ResManager.loadKDString("请选择明细组织。", "MergeControlListPlugin_22", "fi-bcm-formplugin", new Object[0]));
            }

            rows.clear();
            return result;
        }
    }

    private DynamicObject getSelectRow() {
        // Returns the first selected row, and throws the select-one-row exception when none is
        // selected.
        if (CollectionUtils.isNotEmpty(getSelectRows())) {
            return this.getSelectRows().get(0);
        }
        throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
    }

    private List<DynamicObject> getSelectRowsFilterVersion() {
        List<DynamicObject> selectRows = this.getSelectRows();
        // Under a quote scenario unversioned rows are dropped, so calculation and conversion run
        // only on versioned organizations.
        if (MergeControlHelper.isQuoteScene(getCtrlId("model"), getCtrlId("scenario"))) {
            selectRows = selectRows.stream().filter(d -> d.getBoolean("isversioned")).collect(Collectors.toList());
        }
        return selectRows;
    }

    private List<DynamicObject> getSelectRows() {
        List<DynamicObject> rows = new ArrayList<>(10);
        int[] rs = this.getTreeSelectedRows();
        for (int r : rs) {
            // Selected indexes without a loaded row are skipped; with no rows left a business
            // exception is thrown, so callers always get a non-empty list.
            if (this.getModel().getEntryRowEntity(TREE_ENTITY, r) != null) {
                rows.add(this.getModel().getEntryRowEntity(TREE_ENTITY, r));
            }
        }
        if (rows.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择一条数据。", "MergeControlListPlugin_21", "fi-bcm-formplugin", new Object[0]));
        }
        return rows;
    }

    private int[] getTreeSelectedRows() {
        TreeEntryGrid treeEntry = (TreeEntryGrid) this.getControl(TREE_ENTITY);
        return treeEntry.getSelectRows();
    }

    private String getProcess() {
        return (String) this.getModel().getValue(PROCESS);
    }

    private DynamicObject getCtrl(String ctl) {
        return (DynamicObject)this.getModel().getValue(ctl);
    }

    private Long getCtrlId(String ctl) {
        DynamicObject obj = this.getCtrl(ctl);
        // Null when the F7 is empty, so callers can test whether the filter is set.
        return obj != null ? Long.valueOf(obj.getLong(ID)) : null;
    }

    private String getCtrlNumber(String ctl) {
        DynamicObject obj = this.getCtrl(ctl);
        return obj != null ? obj.getString("number") : null;
    }

    private void executeCslInOne(MergeCondition condition) {
        DynamicObject selectRow = this.getSelectRow();
        long orgId = selectRow.getLong(ID);
        String orgNumber = selectRow.getString("number");
        FixedItem fixedItem = this.getFixedItem();
        fixedItem.setOrg(SimpleItem.newOne(orgId, orgNumber));
        // Refuses to start when a merge is already running for this context and shows the
        // service's message.
        ResultBox result = mergeService.checkOnProcessing(fixedItem);
        if (result.isSuccess()) {
            Long mergeProgressId = mergeService.executeCslInOne(fixedItem, condition);
            if (mergeProgressId != null) {
                this.showMergeProgress(mergeProgressId);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("当前合并进度不存在，请重新执行”智能合并“操作。", "MergeControlListPlugin_7", "fi-bcm-formplugin", new Object[0]));
            }
        } else {
            getView().showTipNotification(result.getMessageText());
        }
    }

    private void executeCalculateByTaskJob(MergeCondition condition) {
        FixedItem fixedItem = this.getFixedItem();

        // Sorted by level descending so deeper organizations come first; e.g. levels 1, 3, 2
        // become 3, 2, 1.
        List<SimpleItem> orgList = this.getSelectRowsFilterVersion().stream()
                .sorted(Comparator.comparingInt((DynamicObject t) -> t.getInt("level")).reversed())
                .map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // Task type "1" marks calculation; conversion below uses "2" with the same organization
        // order.
        RealTimeJobHelper.createTask(this, condition, fixedItem, "1");
    }

    private void executeConvertByTaskJob(MergeCondition condition) {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRowsFilterVersion().stream()
                .sorted(Comparator.comparingInt((DynamicObject t) -> t.getInt("level")).reversed())
                .map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number")))
                .collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        RealTimeJobHelper.createTask(this, condition, fixedItem, "2");
    }

    private void stageOp(Map<String, Object> resultMap) {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // The step dialog returns the operation code, the include-children choice and an optional
        // stage id; an unknown code leaves the text and item empty.
        String opType = (String) resultMap.get("stageoptype");
        String includeSon = (String) resultMap.get("includeson");
        String stageId = (String) resultMap.get("stageId");
        StageOpTypeEnum opEnum = StageOpTypeEnum.getEnumByCode(opType);
        String opTypeText = "";
        String opTypeItem = "";
        if (opEnum != null) {
            opTypeText = opEnum.getText();
            opTypeItem = opEnum.getItem();
        }

        // The stage operation runs inside MethodOpProxy under the operation item for this code.
        ResultBox result = MethodOpProxy
                .createInstance(getBizAppId(), fixedItem.getModelNum(), this.getClass(), opTypeItem).executeWithResult(() -> {
            return this.mergeService.stageOp(fixedItem, resultMap);
        });

        StringBuilder message = new StringBuilder();
        message.append(fixedItem.getScenarioNum()).append(" ");
        message.append(fixedItem.getFyNum()).append(" ");
        message.append(fixedItem.getPeriodNum()).append(" ");
        // The log text lists scenario, year, period, the stage name if one was picked, then the
        // first organization and the count of selected rows.
        if (StringUtils.isNotBlank(stageId)) {
            DynamicObject stage = StageServiceHelper.getStageById(LongUtil.toLong(stageId));
            message.append(stage.getString(FIELD_NAME)).append(" ");
        }

        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString(FIELD_NAME);
        message.append(number).append(" ").append(name);
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34", "fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
        }

        // includeson "2" adds the direct-children note and "3" the all-children note; other values
        // add nothing.
        if ("2".equals(includeSon)) {
            message.append(ResManager.loadKDString("直接下级", "MergeControlListPlugin_35", "fi-bcm-formplugin", new Object[0]));
        } else if ("3".equals(includeSon)) {
            message.append(ResManager.loadKDString("所有下级", "MergeControlListPlugin_36", "fi-bcm-formplugin", new Object[0]));
        }

        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("“%s”已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin", new Object[0]), opTypeText);
            this.getView().showSuccessNotification(msg);
            message.append(msg);
        } else {
            String title = String.format(ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]), opTypeText);
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
            message.append(title).append(" ");
            message.append(Joiner.on("\n").join(msgs));
        }

        // The log is written only when the code maps to a known operation; the grid reloads either
        // way.
        if (null != opEnum) {
            writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(opEnum.getBridge(), opEnum.getItem()), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
        }

        this.reloadAllData();
    }

    private void archive() {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // Archives all selected organizations, then shows success or lists unprocessed records and
        // logs the outcome under the archive item.
        ResultBox result = mergeService.archive(fixedItem);
        StringBuilder message = new StringBuilder();
        message.append(fixedItem.getScenarioNum()).append(" ");
        message.append(fixedItem.getFyNum()).append(" ");
        message.append(fixedItem.getPeriodNum()).append(" ");
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString(FIELD_NAME);
        message.append(number).append(" ").append(name);
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34", "fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
        }

        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("“%s”已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin", new Object[0]), OpItemEnum.ARCHIVE.getName());
            this.getView().showSuccessNotification(msg);
            message.append(msg);
        } else {
            String title = String.format(ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]), OpItemEnum.ARCHIVE.getName());
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
            message.append(title).append(" ");
            message.append(Joiner.on("\n").join(msgs));
        }

        writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.ARCHIVE.getMultiLangEnumBridge(), "Archive"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
        this.reloadAllData();
    }

    private void cancelArchive() {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // Same flow as archive, calling cancelArchive and logging under the unarchive item.
        ResultBox result = this.mergeService.cancelArchive(fixedItem);
        StringBuilder message = new StringBuilder();
        message.append(fixedItem.getScenarioNum()).append(" ");
        message.append(fixedItem.getFyNum()).append(" ");
        message.append(fixedItem.getPeriodNum()).append(" ");
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString(FIELD_NAME);
        message.append(number).append(" ").append(name);
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34", "fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
        }

        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("“%s”已完成。", "MergeControlListPlugin_31", "fi-bcm-formplugin", new Object[0]), OpItemEnum.CANCEL_ARCHIVE.getName());
            this.getView().showSuccessNotification(msg);
            message.append(msg);
        } else {
            String title = String.format(ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]), OpItemEnum.CANCEL_ARCHIVE.getName());
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgs = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgs), MessageTypes.Default);
            message.append(title).append(" ");
            message.append(Joiner.on("\n").join(msgs));
        }

        writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.CANCEL_ARCHIVE.getMultiLangEnumBridge(), "Unarchive"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
        this.reloadAllData();
    }

    private void chkCheck() {
        boolean containsParent = false;
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());

        // Reads merge status for all selected organizations in one call before the check starts.
        Map<Long, McStatus> mcStatusMap = MergeStatusHelper.batchGetMcStatus(
                fixedItem.getModelId(),
                fixedItem.getScenarioId(),
                fixedItem.getFyId(),
                fixedItem.getPeriodId(),
                orgList.stream().map(o -> (Long)o.getId()).collect(Collectors.toList()));
        // If any selected organization's default-currency flow is submitted or approved, the check
        // is refused with an exception.
        boolean hasFlowSubmit = mcStatusMap.values().stream().anyMatch(s -> s.getFlow().isSubmitOrApproval());
        if (hasFlowSubmit) {
            throw new KDBizException(ResManager.loadKDString("所选组织的默认币流程状态为“已审批”或“已提交”，不允许执行勾稽检查。", "MergeControlListPlugin_41", "fi-bcm-formplugin", new Object[0]));
        }

        for(DynamicObject row:this.getSelectRows()) {
            if(!row.getBoolean("isleaf")) {
                containsParent = true;
                break;
            }
        }
        // Any non-leaf in the selection opens the include-children dialog; pure leaf selections
        // run the check right away without children.
        if(!this.getSelectRow().getBoolean("isleaf") || containsParent) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("bcm_checkconfirm");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(this, ITEM_CHKCHECK);
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else {
            checkUpChk(false);
        }
    }

    private void checkUpChk(final boolean containsChild) {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // The check runs in the background, so the notice says it is running and that results
        // appear after a refresh or in the log.
        this.mergeService.batchCheckUpChk(fixedItem, containsChild, "0");
        String msg = String.format(ResManager.loadKDString("“%s”执行中，稍后可以通过刷新查看执行状态，或者在合并执行日志中查看执行结果。", "MergeControlListPlugin_10", "fi-bcm-formplugin", new Object[0]), OpItemEnum.EXEC_CHKCHECK.getName());
        this.getView().showSuccessNotification(msg);
    }

    private void openSelectOrgForm(String itemKey) {
        List<DynamicObject> dyns = this.getSelectRows();
        // Only selections with a non-leaf row ask whether children are included; leaf-only
        // selections apply to the selected rows.
        boolean existUnitOrg = dyns.stream().anyMatch(s -> s.getBoolean("isleaf") == Boolean.FALSE);
        if (existUnitOrg) {
            FormShowParameter param = new FormShowParameter();
            param.setFormId("bcm_confirm_copyhis");
            param.setCustomParam("operationKey", itemKey);
            // A single selected root row numbered "Entity" is flagged for the confirm form.
            if (dyns.size() == 1 && "Entity".equals(dyns.get(0).get("number"))) {
                param.setCustomParam("isOnlyEntity", "true");
            }

            param.setCaption(ResManager.loadKDString("操作确认", "PeriodSettingPlugin_17", "fi-bcm-formplugin", new Object[0]));
            param.setCloseCallBack(new CloseCallBack(this, itemKey));
            param.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(param);
        } else {
            updateCheckStatus(itemKey, Boolean.FALSE);
        }

    }

    private void updateCheckStatus(String itemKey, Boolean includeChildren) {
        boolean isComplete = Objects.equals(itemKey, ITEM_COMPLETECHECK);
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // Sets the check status to complete or not, for the selected organizations and, if
        // requested, their children.
        ResultBox result = this.mergeService.updateCheckStatus(fixedItem, isComplete, includeChildren);
        String opName = isComplete ? OpItemEnum.EXEC_COMPLETECHECK.getName() : OpItemEnum.EXEC_UNCHECK.getName();
        boolean success = true;
        if (result.isSuccess()) {
            String msg = String.format(ResManager.loadKDString("“%s”操作成功。", "MergeControlListPlugin_56", "fi-bcm-formplugin", new Object[0]), opName);
            this.getView().showSuccessNotification(msg);
        } else {
            success = false;
            List<MessageInfo> messageList = result.getMessageList();
            String title = String.format(ResManager.loadKDString("“%s”存在跳过的记录。", "MergeControlListPlugin_57", "fi-bcm-formplugin", new Object[0]), opName);
            List<String> tipMsgList = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(tipMsgList), MessageTypes.Default);
        }

        StringBuilder oplog = new StringBuilder();
        oplog.append(fixedItem.getScenarioNum()).append(" ");
        oplog.append(fixedItem.getFyNum()).append(" ");
        oplog.append(fixedItem.getPeriodNum()).append(" ");
        Collection<SimpleItem> itemOrgList = fixedItem.getOrgList();
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString(FIELD_NAME);
        oplog.append(number).append(" ").append(name);
        // The count note is added when the organization list has more than one entry; the log then
        // records the operation name and result.
        if (itemOrgList.size() > 1) {
            oplog.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34", "fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
        }

        oplog.append(opName).append(success ? ResultStatusEnum.SUCCESS.getName() : ResultStatusEnum.FAIL.getName());
        OperationLogUtil.writeOperationLog(opName, oplog.toString(), Long.valueOf(fixedItem.getModelId()), "bcm_mergecontrollist");
        this.reloadAllData();
    }

    private void updateCheckStatusView() {
        Pair<Boolean, List<SceneSettingVo>> cm044SceneSetting = ConfigServiceHelper.getCM044SceneSetting(this.getModelId());
        boolean checkParam = false;
        String sceneNumber = this.getCtrlNumber("scenario");
        // With CM044 on the check status controls show, unless the current scenario is listed with
        // the exception type.
        if (cm044SceneSetting.p1) {
            checkParam = true;
            Iterator<SceneSettingVo> iterator = cm044SceneSetting.p2.iterator();

            while(iterator.hasNext()) {
                SceneSettingVo sceneSettingVo = iterator.next();
                if (sceneSettingVo.getSceneNumber().equals(sceneNumber) && CM053TypeEnum.EXCEPTION.getValue().equals(sceneSettingVo.getType())) {
                    checkParam = false;
                    break;
                }
            }
        }

        this.getView().setVisible(checkParam, new String[]{"checkstatus"});
        this.getView().setVisible(checkParam, new String[]{ITEM_COMPLETECHECK, ITEM_UNAUDIT});
        this.getView().updateView("entity");
    }

    @Override
    protected Map<String, Object> getF7CustomData(String f7Key) {
        // Only the entity F7 gets custom data: year, period and scenario filter members by period,
        // shared members are included and rate members are disabled.
        if ("entity".equals(f7Key)) {
            Map<String, Object> customData = new HashMap<>(16);
            DynamicObject yearDy = (DynamicObject) this.getCtrl("year");
            String periodId = UserSelectUtil.getF7SelectId(this.getView(), "period");
            DynamicObject scenarioDy = (DynamicObject) this.getCtrl("scenario");
            if (yearDy != null) {
                customData.put("yearNum", yearDy.getString("number"));
                customData.put("yearId", yearDy.getLong(ID));
            }
            if (periodId != null) {
                customData.put("periodId", periodId);
            }
            if (scenarioDy != null) {
                customData.put("scenarioId", scenarioDy.getLong(ID));
            }
            customData.put("isContainShare", true);
            customData.put("disableRateCls", true);

            // Table mode turns off the member permission check in the entity F7, matching
            // loadEntityMember.
            if ("show_table".equals(this.getPageCache().get(PAGE_ITEM))) {
                customData.put("selectMemberCheckPerm", false);
            }
            customData.put("org_fuzzySearch_flag", 1);
            return customData;
        } else {
            return Collections.emptyMap();
        }
    }

    private void versioned(Map<String, Object> resultMap) {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // Versions the selected organizations with the options from the confirm form and logs
        // scenario, year, period, first organization, count and result.
        ResultBox result = this.mergeService.versioned(fixedItem, resultMap);
        StringBuilder message = new StringBuilder();
        message.append(getCtrlNumber("scenario")).append(" ")
                .append(getCtrlNumber("year")).append(" ")
                .append(getCtrlNumber("period")).append(" ");
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString(FIELD_NAME);
        message.append(number).append(" ").append(name);
        if (this.getSelectRows().size() > 1) {
            message.append(" ").append(String.format(ResManager.loadKDString("及所有选择的%d家组织", "MergeControlListPlugin_34", "fi-bcm-formplugin", new Object[0]), this.getSelectRows().size()));
        }

        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("版本化成功。", "MergeControlListPlugin_64", "fi-bcm-formplugin", new Object[0]));
            message.append(OpItemEnum.VERSION.getName()).append(ResultStatusEnum.SUCCESS.getName());
        } else {
            String title = String.format(ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]), OpItemEnum.VERSION.getName());
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgErrorS = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgErrorS), MessageTypes.Default);
            message.append(OpItemEnum.VERSION.getName()).append(ResultStatusEnum.FAIL.getName());
        }

        writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.VERSION.getMultiLangEnumBridge(), "Versioning"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
        this.reloadAllData();
    }

    private void cancelVersioned(Map<String, Object> resultMap) {
        FixedItem fixedItem = this.getFixedItem();
        List<SimpleItem> orgList = this.getSelectRows().stream().map(r -> SimpleItem.newOne(r.getLong(ID), r.getString("number"))).collect(Collectors.toList());
        fixedItem.setOrgList(orgList);
        // Same as versioned but calls cancelVersioned, and the log text has no selected-count
        // note.
        ResultBox result = this.mergeService.cancelVersioned(fixedItem, resultMap);
        StringBuilder message = new StringBuilder();
        message.append(getCtrlNumber("scenario")).append(" ")
                .append(getCtrlNumber("year")).append(" ")
                .append(getCtrlNumber("period")).append(" ");
        DynamicObject selectRow = this.getSelectRow();
        String number = selectRow.getString("number");
        String name = selectRow.getString(FIELD_NAME);
        message.append(number).append(" ").append(name);
        if (result.isSuccess()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("取消版本化成功。", "MergeControlListPlugin_65", "fi-bcm-formplugin", new Object[0]));
            message.append(OpItemEnum.CANCELVERSION.getName()).append(ResultStatusEnum.SUCCESS.getName());
        } else {
            String title = String.format(ResManager.loadKDString("“%s”存在未处理的记录。", "MergeControlListPlugin_32", "fi-bcm-formplugin", new Object[0]), OpItemEnum.CANCELVERSION.getName());
            List<MessageInfo> messageList = result.getMessageList();
            List<String> msgErrorS = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
            this.getView().showMessage(title, Joiner.on("\n").join(msgErrorS), MessageTypes.Default);
            message.append(OpItemEnum.CANCELVERSION.getName()).append(ResultStatusEnum.FAIL.getName());
        }

        writeMultiLangLog(OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.CANCELVERSION.getMultiLangEnumBridge(), "Unversion"), OPDescMultiLangEnumBridge.genUnTransBridge(message.toString()));
        this.reloadAllData();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        try {
            // Each bind clears the user's saved column setting for the tree grid, so it opens with
            // the form's own layout; any error is logged and the bind goes on.
            FormView formView =(FormView) e.getSource();
            //获取用户配置服务
            FormUserConfig service = (FormUserConfig) formView.getService(IFormUserConfig.class);
            //加载用户配置
            UserConfig gridConfig =service.loadUserConfig(
                    UserConfigUtils.buildUserConfigKey(formView.getFormId(), TREE_ENTITY));
            //获取列配置
            String treeEntitySetting = gridConfig.getSetting();
            if (!StringUtils.isEmpty(treeEntitySetting)){
                //清除用户配置
                UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(),UserConfigUtils.buildUserConfigKey(formView.getFormId(), TREE_ENTITY));
            }
        } catch (Exception ex) {
            log.error("clearTableSetting error", ex);
        }
    }

    private void reminder(String itemKey) {
        String resultMsg = null;
        DynamicObject currentOrg = this.getSelectRow();
        OpNameMultiLangEnumBridge opName;
        // Merge reminder returns nothing, so it always counts as success; task reminder returns a
        // message, and a non-empty one counts as failure.
        if (Objects.equals(ITEM_MERGEREMINDER, itemKey)) {
            this.mergeService.mergeReminder(this.getFixedItem(), currentOrg);
            opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.MERGE_REMINDER.getMultiLangEnumBridge(), "Merge Remind");
        } else {
            resultMsg = this.mergeService.taskReminder(this.getFixedItem(), currentOrg);
            opName = OpNameMultiLangEnumBridge.genOpNameBridge(OpItemEnum.TASK_REMINDER.getMultiLangEnumBridge(), "Task Remind");
        }

        String status;
        if (StringUtils.isNotEmpty(resultMsg)) {
            this.getView().showTipNotification(resultMsg);
            status = (new StringBuilder(ResultStatusEnum.FAIL.getName())).append(":").append(resultMsg).toString();
        } else {
            resultMsg = String.format(ResManager.loadKDString("“%s”操作成功。", "MergeControlListPlugin_56", "fi-bcm-formplugin", new Object[0]), opName.loadKDString());
            this.getView().showSuccessNotification(resultMsg);
            status = ResultStatusEnum.SUCCESS.getName();
        }

        // The log text is the organization number, year, period, operation name and status.
        String opDescription = String.format("%1$s %2$s %3$s %4$s%5$s", currentOrg.getString("number"), this.getCtrlNumber("year"), this.getCtrlNumber("period"), opName, status);
        this.writeMultiLangLog(opName, OPDescMultiLangEnumBridge.genUnTransBridge(opDescription));
    }

    private boolean isFromCardMonitor() {
        // True when the page is hosted by the merge monitor card; the grid query and
        // dealDataLockStage take this into account.
        return this.getPlugin() instanceof MergeMonitorPlugin;
    }

    private void showDataLockArchive() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bcm_datalockbackup");
        // The page id comes from this page's id, and the archive opens in the sub main tab area
        // with the current model id.
        showParameter.setPageId(this.getView().getPageId() + "bcm_datalockbackup");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.getOpenStyle().setTargetKey("_submaintab_");
        showParameter.setCustomParam("KEY_MODEL_ID", this.getModelId());
        showParameter.setCaption(ResManager.loadKDString("分段归档", "SceneEnableStageList_2", "fi-bcm-formplugin", new Object[0]));
        this.getView().showForm(showParameter);
    }
}
