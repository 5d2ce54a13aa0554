package kd.fi.bcm.formplugin.report;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.datalock.StageServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.reportlist.OpenReportListHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.enums.report.ReportLeftTreeTabEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContext;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskOpenMenuHelper;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.ReportListUtil;
import kd.fi.bcm.formplugin.util.UserSelectUtil;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * These are the dimension fields refreshed from the user's last selection. Set order is not
     * fixed, so refreshing must not depend on it.
     */
    private static final Set<String> dimKeys = Sets.newHashSet("scenario", "year", "period", "currency", "entity");

    // 分录仅有模板树，无单位树
    private boolean withoutOrgTree = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String isFromTaskManage = TaskOpenMenuHelper.getJumpFrom(getView().getFormShowParameter().getFormId());
        getPageCache().put("isFromTaskManage", isFromTaskManage);
        if (withoutOrgTree) {
            getView().setVisible(false, "tabpageap_entity", "flexpanelap24", "flexpanelap231");
            Tab tab = this.getControl("tabap");
            // With no org tree, the org tab and its panels are hidden and the first remaining tab
            // is selected.
            tab.selectTab(isCycleTablesView() ? "ctTabInfo" : "tabpageap_template");
        } else {
            getView().setVisible(false, "entity");
        }
        String showType = (String) this.getModel().getValue("showtmptype");
        this.getPageCache().put("showtmptype", showType);
        // 初始独立打开报表列表时的treeview类型和sys_model
        boolean isOpenReportList = false;
        String modelId = "";
        // External opening needs both lefttreetype and model. The model parameter must be a Long.
        if (getFormCustomParam("lefttreetype") != null && getFormCustomParam("model") != null) {
            modelId = Long.toString((Long) getFormCustomParam("model"));
            isOpenReportList = true;
        } else
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model");
        if (kd.bos.util.StringUtils.isEmpty(modelId)) {
            // Clearing the cached model id before returning leaves the page with no model, and the
            // tree and list are never built.
            this.getPageCache().put("KEY_MODEL_ID", null);
            this.getView().showTipNotification(ResManager.loadKDString("没有体系可以使用。","ReportListPlugin_4","fi-bcm-formplugin", new Object[0]));
            return;
        }
        if (isFromReportQuery()) {
            this.getView().setVisible(false, "baritemap_ok", "baritemap_cancel", "baritemap_submit",
                    "baritemap_return", "btn_delete", "btn_convert", "initperiodlist", "btn_report_merge", "btn_datacollect",
                    "btn_report_calculate", "btn_stageback", "btn_stagecommit");
        }
        this.setAllCheckbox(true);
        this.setCheckbox("box_all", true);
        // Rate tables are left out of the list until the user includes them.
        this.getPageCache().put("excludeRate", "true");// 默认不包含汇率表
        if (isOpenReportList) {
            initF7FromExternalPage();
        } else {
            refreshBillByUserSelect(new ArrayList<>(dimKeys), false);
            this.initCslschemeValue(modelId, false);
        }
        // A model without a DC currency member stops setup here, before any tree or list is built.
        if (!dealCurrencyF7()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前体系没有默认币, 请升级体系。","ReportListPlugin_5","fi-bcm-formplugin", new Object[0]));
            return;
        }
        // The model id is read back from the page cache, so the steps below use the cached value
        // rather than the one resolved above.
        modelId = this.getPageCache().get("KEY_MODEL_ID");
        if (isRPT()) {
            this.getView().setVisible(false, "onekeymerge", "cslscheme", "btn_start_rpa","btn_rpa_log","btn_rpadataimport");
        }
        if (isCsl()) {
            this.getView().setVisible(false, "onekeymerge");
            this.getView().setVisible(false, "btn_batchexport");
        }
        if (isFromReportQuery()) {
            this.getView().setVisible(false, "btn_saveversion", "btn_rpadataimport", "btn_copyhis", "btn_report_merge");
        }
        visiableViewControl();
        String showOrgType = this.getModel().getValue("showorgtype").toString();
        this.getPageCache().put("showorgtype", showOrgType);
        if (!StringUtils.isEmpty(modelId)) {
            // 刷新树会重置 左树选择
            String currentTab = this.getPageCache().get("tabSelected");
            refreshTree(Long.valueOf(modelId));
            // When no tab has been chosen yet, the default is the entity tab. Without an org tree
            // it is the cycle tables or template tab, depending on the view.
            refreshNoSelectedTabTreeCache(StringUtil.isEmptyString(currentTab) ? withoutOrgTree ? isCycleTablesView() ? "tabpageap_cycletables" : "tabpageap_template" : "tabpageap_entity" : currentTab);
            if (isOpenReportList && getFormCustomParam("lefttreetype") != null) {
                // 从外部打开的界面，默认选中对应树列表
                String tab = getFormCustomParam("lefttreetype");
                // The tab from the caller is applied only on first open, when no tab is cached.
                // The entity tab is skipped.
                if (StringUtil.isEmptyString(currentTab) && !"tabpageap_entity".equals(tab)) {
                    Tab tabAp = this.getControl("tabap");
                    tabAp.activeTab(tab);
                    tabAp.selectTab(tab);
                }
            }
            loadTemplateSelectNode();
            refreshBillList(this.getF7id(null));
        }
        try {
            // A failure to find the selected org node is only logged, so the page still opens with
            // the default buttons.
            TreeModel<AbstractTreeNode<Object>> orgTreeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            OrgTreeNode orgNode = (OrgTreeNode) orgTreeModel.searchByNodeId(this.getSelectTreeNodeId());
            if (orgNode != null) this.setBtnVisableBySelectOrg(orgNode, this.getView().getEntityId());
        } catch (Exception exp) {
            log.error(exp);
        }
        this.checkGradeOrgScheme();
        this.getView().setEnable(false, "btn_rpadataimport");
        TaskReportHelper.showUsertaskTabpage(this.getView(), isCycleTablesView(), "tabpageap_usertask");
        // The task manage flag is removed after the user task tab is activated, so it acts only
        // once.
        if (this.getPageCache().get("isFromTaskManage") != null) {
            Tab tabAp = this.getControl("tabap");
            tabAp.activeTab("tabpageap_usertask");
            this.getPageCache().remove("isFromTaskManage");
        }
        if (isRPT()) {
            Map<String, Object> map = new HashMap<>();
            map.put("text", new LocaleString(ResManager.loadKDString("流程处理", "ReportListPlugin_168", "fi-bcm-formplugin", new Object[0])));
            this.getView().updateControlMetadata("btn_merge", map);
        }
        setOrgCommitArchiveEnable();
    }

    /**
     * The cycle tables and stage views exclude each other. The template view and tab show only
     * when neither is active.
     */
    protected void visiableViewControl() {
        boolean isCycleTablesView = isCycleTablesView();
        boolean isStageView = isStageView();
        this.getView().setVisible(isCycleTablesView, "cycletable_viewap");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "template_viewap");
        this.getView().setVisible(isStageView, "stage_viewap");
        this.getView().setVisible(isCycleTablesView, "tabpageap_cycletables");
        this.getView().setVisible(!isCycleTablesView && !isStageView, "tabpageap_template");
        this.getView().setVisible(isStageView, "tabpageap_stage");
    }

    protected void updateViewItemClickCache(String itemKey) {
        // At most one of the three view flags is true. An unknown item key sets all three to
        // false.
        this.getPageCache().put("is_cycletables_view_key", Boolean.toString("cycletable_view".equals(itemKey)));
        this.getPageCache().put("is_template_view_key", Boolean.toString("template_view".equals(itemKey)));
        this.getPageCache().put("is_stage_view_key", Boolean.toString("stage_view".equals(itemKey)));
    }

    private void loadTemplateSelectNode() {
        String currentTab = this.getPageCache().get("tabSelected");
        if (ReportLeftTreeTabEnum.ENTITY.getKey().equals(currentTab) && this.getFormCustomParam("templateselectedNodeId") != null) {
            Label orgLabel = this.getView().getControl("templatelabel");
            if (orgLabel != null) {
                String tempMessage = ResManager.loadKDString("模板：", "ReportListPlugin_9", "fi-bcm-formplugin", new Object[0]);
                this.treeNodeClickCache(OpenReportListHelper.getTemplateselectedNodeId(this.getView()), "treeview_template");
                TabInfo tabInfo = this.getTabInfo("tempTabInfo");
                // The label changes only when the selected node is not the root category.
                if (!tabInfo.getName().equals(ResManager.loadKDString("模板分类", "ReportListPlugin_0", "fi-bcm-formplugin", new Object[0]))){
                    orgLabel.setText(tempMessage + tabInfo.name);
                    this.getView().updateView("templatelabel");
                }
            }
        }
    }

    private boolean dealCurrencyF7() {
        boolean dealStatus = true;
        // Only the existence of the DC member is checked. Its id is not used.
        QFilter qf = QFilter.of("model =? and dimension.number=? and number=?", new Object[]{this.getModelId(), DimTypesEnum.CURRENCY.getNumber(), "DC"});
        DynamicObject cur = QueryServiceHelper.queryOne("bcm_currencymembertree", "id", new QFilter[]{qf});
        if (cur == null) {
            dealStatus = false;
        }
        return dealStatus;
    }

    protected boolean isFromReportQuery() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "queryreport".equals(used);
    }

    private boolean isCWPReport() {
        String used = (String) getView().getFormShowParameter().getCustomParam("used");
        return "cwpreport".equals(used);
    }

    protected boolean isLeafPeriod() {
        DynamicObject period = (DynamicObject) getValue("period");
        // A period that has not been chosen counts as not a leaf.
        if (period == null) return false;
        return period.getBoolean("isleaf");
    }

    private void refreshTree(Long modelid) {
        if (modelid == null) {
            DynamicObject modelDynamicObject = (DynamicObject) this.getModel().getValue("model");
            if (modelDynamicObject != null){
                modelid = modelDynamicObject.getLong("id");
            }
        }
        String currentTab = this.getPageCache().get("tabSelected");
        // On first build the tab is taken from the control, and both the tab and its tree key are
        // cached for later calls.
        if (currentTab == null) {
            Tab tab = this.getControl("tabap");
            currentTab = tab.getCurrentTab();
            this.getPageCache().put("tabSelected", currentTab);
            this.getPageCache().put("treeEntity", getTabMap(currentTab).get("tree_key"));
        }
        if (modelid != null) {
            this.buildLeftTree(currentTab);
        } else {
            // With no model, the current tab's tree is cleared instead of being built.
            TreeView tree = this.getControl(this.getPageCache().get("treeEntity"));
            tree.deleteAllNodes();
        }
    }

    /**
     * 构建左树模型
     */
    private void buildLeftTree(String currentTab) {
        String formId = this.getView().getFormShowParameter().getFormId();
        AbstractTreeNode<Object> root = this.buildTreeCache(currentTab);
        if (root != null) {
            if ("tabpageap_entity".equals(currentTab)
                    && formId != null && ("bcm_report_list".equals(formId) || "bcm_cslreport_list".equals(formId) || "bcm_report_search".equals(formId))) {
                // ThreadCache only lives for the current request, so the org names are copied into
                // the page cache for later requests, and only on the entity tab of these three
                // forms.
                Map<String, String> treeCacheMap = ThreadCache.get("orgrealnames", HashMap::new);
                getPageCache().put("treeCacheMap", ObjectSerialUtil.toByteSerialized(treeCacheMap));
            }
            this.initTree(root, currentTab);
        } else {
            // The user task tab has no tree root. Its list is refreshed directly instead.
            if ("tabpageap_usertask".equals(currentTab)) {
                String orgScope = (String) getModel().getValue("combofield");
                TaskReportHelper.refreshUserTaskByImmediate(this, "tabpageap_usertask", getModelId(), getTabInfo("orgTabInfo").name, getTabInfo("orgTabInfo").id, isCycleTablesView(), getF7id(null), isShowCTStatus(), orgScope);
            }
        }
    }

    /**
     * 对模板树进行过滤：若无相应的模板，则节点删除
     *
     * @param root 构建树的根节点
     */
    private void mergeTemplateIds(AbstractTreeNode<Object> root) {
        // With no cached number set, or an empty one, the tree is left unfiltered rather than
        // emptied.
        if (getPageCache().get("templateNumberSet") == null) return;
        Set<String> templateNumberSet = SerializationUtils.fromJsonString(getPageCache().get("templateNumberSet"), Set.class);
        if (CollectionUtils.isEmpty(templateNumberSet)) return;
        List<ITreeNode<Object>> children = root.getChildren();
        dealRootChildren(templateNumberSet, children);
    }

    private void dealRootChildren(Set<String> templateNumberSet, List<ITreeNode<Object>> children) {
        List<ITreeNode<Object>> removeList = new ArrayList<>();
        for (int i = 0; i < children.size(); i++) {
            ITreeNode<Object> node = children.get(i);
            if (!(node instanceof TemplateTreeNode)) {
                // Hitting any node that is not a TemplateTreeNode abandons this whole level, so
                // nodes already queued in removeList at this level are kept as well.
                return;
            } else if (!CollectionUtils.isEmpty(node.getChildren())) {
                dealRootChildren(templateNumberSet, node.getChildren());
                // A catalog whose children were all filtered out by the recursive call is dropped
                // too, so empty folders never show.
                if (CollectionUtils.isEmpty(node.getChildren())) removeList.add(node);
            } else {
                if (!templateNumberSet.contains(((TemplateTreeNode) node).getNumber())) removeList.add(node);
            }
        }
        // Removal waits until after the index loop, because removing while iterating by index
        // would skip the next sibling.
        if (!CollectionUtils.isEmpty(removeList)) children.removeAll(removeList);
    }

    private DynamicObjectCollection getTreeListORM(String currentTab, Long modelid) {
        DynamicObjectCollection doc = null;
        switch (currentTab) {
            case "tabpageap_template":
                // Cross permission applies only when the model enables it and an org is selected.
                // Otherwise catalogs come from plain permission.
                if (ConfigServiceHelper.getBoolParam(modelid, ConfigEnum.IS_USE_PERMISSION_CROSS.getNumber()) && hasSelectOrg()) {
                    // 从单位节点获取了相关权限
                    doc = TemplatePermCrossUtil.getCatalogDyos(modelid);
                } else {
                    doc = TemplatePermCrossUtil.hasPermCatalogs(modelid,"bcm_templatecatalog", null);
                }
                break;
            case "tabpageap_cycletables":
                doc = getCTTreeListORM();
                break;
            case "tabpageap_stage":
                ReportListContextProvider provider = new ReportListContextProvider(this, false);
                ReportListContext context = provider.getReportListContext(this, false);
                // Without a context the stage tree gets null.
                if (context == null) return doc;
                doc = StageServiceHelper.queryModelSceneStages(this.getModelId(), context.getScenarioDy().getLong("id"));
                break;
        }
        return doc;
    }

    private DynamicObjectCollection getCTTreeListORM() {
        DynamicObjectCollection doc = null;
        QFilter rootFilter = new QFilter("model", "=", Long.valueOf(this.getModelId())).and("number", "=", "root");//这里需要加根节点
        try {
            // If the model check throws, only the root row is returned, giving an empty tree
            // instead of an error.
            this.checkmodel();
        } catch (Exception e) {
            return ReportListUtil.getCollection("bcm_cycletable", new QFilter[]{rootFilter}, "sequence");
        }
        TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        // A missing org tree model means no org member permission. The tip is shown and null is
        // returned.
        if (tm == null) {
            getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。","ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
        Set<Long> orgIds = this.getSelectedOrgIds(orgroot);
        Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
        // The user task tab takes every cycle table of the model and ignores the org range.
        Set<Long> cycleTablesSetDisByOrg = isTabUserTask() ? TaskReportHelper.getAllCycleTables(Long.valueOf(this.getModelId())) :
                CycleTablesServiceHelper.getCycleTablesSetDisByOrg(Long.valueOf(this.getModelId()), orgrange);
        // An empty set returns null here, with no root row either.
        if (cycleTablesSetDisByOrg != null && !cycleTablesSetDisByOrg.isEmpty()) {
            // This adds cycle table ids into the same set in place, so the query below also covers
            // tables that already have reports.
            getExitCtReport(orgrange, cycleTablesSetDisByOrg);
            QFilter qFilter = new QFilter("id", "in", cycleTablesSetDisByOrg);
            HashMap<String, Long> f7id = this.getF7id(null);
            if (f7id != null) {
                qFilter.and("scenario", "=", f7id.get("scenariof7id"));
            }
            // The root row is OR-ed in so the tree keeps its root next to the permitted tables.
            doc = TemplatePermCrossUtil.hasPermCatalogsByDB(getModelId(), "bcm_cycletable", qFilter.or(rootFilter));
        }
        return doc;
    }

    /**
     * 获取有报表的循环表，加入传入的循环表集合
     */
    private void getExitCtReport(Set<Long> orgrange, Set<Long> cycleTablesSetDisByOrg) {
        HashMap<String, Long> f7id = this.getF7id(null);
        IDataModel dataModel = this.getModel();
        DynamicObject currencyDyn = (DynamicObject) dataModel.getValue("currency");
        boolean isEcCurrency = false;
        if (currencyDyn != null){
            DynamicObject currencyF7model = (DynamicObject) this.getModel().getValue("currency");
            currencyF7model.getLong("id");
            // The per-org currency check applies only when the selected currency is EC or DC.
            isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
        }
        Map<Long, Pair<Long, String>> orgId2CyDys = new HashMap<>(16);
        if (isEcCurrency) {
            orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(this.getModelId(), orgrange.stream().collect(Collectors.toList()));
        }
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bcm_cycletablereport", "entity,cycletable,currency", new QFilter[]{getFilter(f7id), new QFilter("entity", "in", orgrange)});
        if (dynamicObjects != null && !dynamicObjects.isEmpty()) {
            for (DynamicObject dyo : dynamicObjects) {
                long orgId = dyo.getLong("entity");
                // 若有原币汇总/本币汇总时，此处需添加币别校验
                if (isEcCurrency && !orgId2CyDys.isEmpty() && orgId2CyDys.containsKey(orgId)) {
                    if(dyo.getLong("currency") != orgId2CyDys.get(orgId).p1)
                        continue;
                }
                cycleTablesSetDisByOrg.add(dyo.getLong("cycletable"));
            }
        }
    }

    /**
     * 展开树的时候只初始化当前节点
     */
    private void expandTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        // Only the expanded node's children are filled, keeping large org trees from loading at
        // once.
        TreeModel<AbstractTreeNode<Object>> treeModel = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        TreeView treeView = (TreeView) treeNodeEvent.getSource();
        String curNodeId = (String) treeNodeEvent.getNodeId();
        TreeNode expandNode = treeModel.fillAndExpandChildren(treeView, curNodeId);
        // Icons are rebuilt only when the model turns on isBuildOrgTreeNodeIcon.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "isBuildOrgTreeNodeIcon"))
            buildOrgTreeNodeIcon((AbstractTreeNode<Object>) treeModel.getRoot(), treeModel, expandNode);
    }

}
