package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.util.ReportRecordUtil;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

@SuppressWarnings("all")
public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private boolean isCTRoot = false;

    private void refreshBillList(HashMap<String, Long> f7IdMap) {
        if (f7IdMap != null && !f7IdMap.isEmpty()) {
            // 先清空数据重新生成list数据
            doDeleteReportList();
            if (isShowCTStatus() && isCycleTablesView()) {
                doPrepareReportListByCt(f7IdMap);
            } else {
                doPrepareReportList(f7IdMap);
            }
            doRefreshBillList(new QFilter("groupid", "=", gainGroupId()));
            setBtnEnableByPerm(true);
        } else {
            // 1 = 0 matches nothing, so an empty selection shows an empty list.
            doRefreshBillList(new QFilter("1", "=", Integer.valueOf(0)));
        }
        // The tree is refreshed in both branches.
        refreshLeftTreeOnList();
    }

    private void refreshLeftTreeOnList() {
        // The cached tab wins, and the tab control is read only when none is cached. Only the
        // template and cycle-table tabs rebuild their tree.
        String currentTab = this.getPageCache().get("tabSelected");
        if (StringUtils.isEmpty(currentTab)) {
            Tab tab = (Tab) getControl("tabap");
            currentTab = tab.getCurrentTab();
        }
        if ("tabpageap_template".equals(currentTab) || "tabpageap_cycletables".equals(currentTab)) {
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),
                    isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
            if (treeModel == null) {
                return;
            }
            AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
            mergeTemplateIds(root);
            initTree(root, currentTab);
        }
    }

    /**
     * 按套表生成报表列表数据
     */
    private void doPrepareReportListByCt(HashMap<String, Long> f7IdMap) {
        setCheckBoxNum(null);
        // The default cycle-table tab is cached the first time, so the read below is never null.
        if (this.getPageCache().get("ctselectedNodeId") == null) {
            this.getPageCache().put("ctselectedNodeId", Long.toString(getTabInfo("ctTabInfo").getId()));
        }
        String selectCtNode = this.getPageCache().get("ctselectedNodeId");
        // On the user-task tab, or when isCTRoot is set, the tree root id replaces the selected
        // node.
        selectCtNode = !isTabUserTask() && !isCTRoot ? selectCtNode : getTemplateTreeRootId();
        Set<Long> cycleTablesIds = getCycleTablesIds(selectCtNode);
        TaskReportHelper.filterTemplateByUserTask(this.getPageCache(), cycleTablesIds, isTabUserTask(), null);
        // An empty set, including the one returned for "root", means no list rows are built here.
        // The list the caller already cleared stays empty.
        if (cycleTablesIds != null && !cycleTablesIds.isEmpty()) {
            TreeModel<?> tm = TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
            if (tm == null) {
                getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
            Set<Long> orgIds = getSelectedOrgIds(orgroot);
            Set<Long> orgrange = getOrgRangeBaseMember(orgIds);
            Map<Long, Pair<Long, String>> org_curr = new HashMap<>(16);
            Pair<Boolean, QFilter> booleanQFilterPair = dealEcOrDc(orgrange, org_curr);
            QFilter currencyfilter = booleanQFilterPair.p2;
            boolean isEcCurrency = booleanQFilterPair.p1;
            QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
            QFilter qFilter = null;
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
            if (treeModel == null) {
                return;
            }
            TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
            // The root node applies no cycle-table restriction (1 = 1). Any other node limits the
            // query to the collected ids.
            if ("root".equals(templateTreeNode.getNumber())) {
                qFilter = new QFilter("1", "=", Integer.valueOf(1));
            } else {
                qFilter = new QFilter("cycletable", "in", cycleTablesIds);
            }
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                    "id,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
                            + getAddNewSelect(), new QFilter[]{currencyfilter, orgPermFilter, qFilter, getFilter(f7IdMap)});
            List<DynamicObject> objectList = new ArrayList<>(16);
            // Rows whose cycle table has no number are dropped.
            if (!dynamicObjectCollection.isEmpty()) {
                objectList = dynamicObjectCollection.stream()
                        .filter(e -> kd.bos.util.StringUtils.isNotEmpty(e.getString("cycletable.number")))
                        .collect(Collectors.toList());
            }
            //如果有按组织取的币别 需要过滤一下
            if (isEcCurrency && !objectList.isEmpty() && org_curr != null && !org_curr.isEmpty()) {
                objectList = objectList.stream()
                        .filter(dynamicObject -> org_curr.get(dynamicObject.getLong("entity")) != null
                                && dynamicObject.getLong("currency") == org_curr.get(dynamicObject.getLong("entity")).p1)
                        .collect(Collectors.toList());
            }
            List<DynamicObject> reportList = new ArrayList<>(10);
            Map<Long, Set<Long>> cycleTablesToOrg = isTabUserTask()
                    ? TaskReportHelper.getCycleTablesDisByOrg(cycleTablesIds, orgrange)
                    : CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgrange);
            dealUnWeavingCtReport(cycleTablesToOrg, objectList, cycleTablesIds, orgrange, org_curr, isEcCurrency, currencyfilter);
            // Reports for cycle tables outside the user's tasks are removed only after the sync,
            // so the sync may still create or delete them.
            if (isTabUserTask()) {
                List<Long> cycleIdByUserTask = TaskReportHelper.getTemplateByUserTask(this.getPageCache());
                objectList.removeIf(e -> !cycleIdByUserTask.contains(e.getLong("cycletable")));
            }
            getReportListByCT(f7IdMap, objectList, reportList, cycleTablesIds, orgrange, cycleTablesToOrg, org_curr, isEcCurrency);
            updateReportList(reportList, true);
        }
    }

    /**
     * 按模板报表数据同步套表报表：补建缺失的套表报表，删除已无模板报表的编制中套表报表
     */
    private void dealUnWeavingCtReport(Map<Long, Set<Long>> cycleTablesToOrg, List<DynamicObject> objectList,
                                       Set<Long> cycleTablesIds, Set<Long> orgrange, Map<Long, Pair<Long, String>> orgId2CyDys,
                                       boolean isEcCurrency, QFilter currencyfilter) {
        HashMap<String, Long> f7IdMap = new HashMap<>(16);
        f7IdMap = getF7id(null);
        // Without F7 values the sync is skipped and objectList is left unchanged.
        if (f7IdMap == null) {
            return;
        }
        Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), cycleTablesIds);
        if (cycleTablesDetail == null) {
            return;
        }
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        cycleTablesDetail.values().forEach(templates -> selectTemplateIdSet.addAll(templates));
        Set<Long> rTempIds = new HashSet<>(selectTemplateIdSet);
        Map<Long, Set<Long>> distributeMap = getDistributeMapFromCacheNew(getModelId(), selectTemplateIdSet, orgrange);
        distributeMap = delNoOrgMember(distributeMap, orgrange);
        Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"),
                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"), rTempIds);
        List<Pair<String, String>> dimensionPairList = getDimensionPairList(isEcCurrency);
        // From here on the ids are the versioned ones for the selected model, year and period, not
        // the ids listed in the cycle-table detail.
        rTempIds = new HashSet<>(source2Right.values());
        List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
        // After this loop rTempIds keeps only ids whose model fails the page-dimension check and
        // is not query-only, plus any id with no cached model. Only reports of those templates are
        // fetched below.
        for (TemplateModel templateModel : templateModelList) {
            boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
            if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                continue;
            }
            rTempIds.remove(templateModel.getId());
        }
        QFilter templateFilter = new QFilter("template", "in", rTempIds);
        QFilter orgPermFilter = new QFilter("entity", "in", orgrange);
        DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(),
                "bcm_reportentity",
                "id,model,scene,fyear,period,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description"
                        + getAddNewSelect(), new QFilter[]{templateFilter, currencyfilter, orgPermFilter, getFilter(f7IdMap), getReportTypeFilter()}, null);
        List<DynamicObject> dynamicObjectList = new ArrayList<>(16);
        List<Long> idList = new ArrayList<>(16);
        if (!reportColls.isEmpty()) {
            if (isEcCurrency) {
                dynamicObjectList = reportColls.stream()
                        .filter(dynamicObject -> orgId2CyDys.get(dynamicObject.getLong("entity")) != null
                                && orgId2CyDys.get(dynamicObject.getLong("entity")).p1 == dynamicObject.getLong("currency"))
                        .collect(Collectors.toList());
            } else {
                dynamicObjectList = reportColls.stream().collect(Collectors.toList());
            }
            // If the currency filter removes every template report, objectList is left as it was
            // and nothing is deleted.
            if (!dynamicObjectList.isEmpty()) {
                Map<Long, Set<Long>> finalDistributeMap1 = distributeMap;
                dynamicObjectList = dynamicObjectList.stream().filter(dynamicObject -> {
                    long orgId = dynamicObject.getLong("entity");
                    long templateId = dynamicObject.getLong("template");
                    if (finalDistributeMap1.get(templateId) != null && finalDistributeMap1.get(templateId).contains(orgId)) {
                        return true;
                    }
                    return false;
                }).collect(Collectors.toList());
                // key：(组织, 套表) value：该组织下套表内首个模板报表
                Map<Pair<Long, Long>, DynamicObject> orgCtDyoMap = new HashMap<>(16);
                if (!dynamicObjectList.isEmpty()) {
                    // The first report in query order wins for each (org, cycle table) pair. A
                    // pair is recorded only when the cycle table is distributed to the org and
                    // contains the report's template.
                    dynamicObjectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long templateId = dyo.getLong("template");
                        if (orgrange.contains(orgId) && cycleTablesToOrg.get(orgId) != null) {
                            for (Long cycleTablesId : cycleTablesIds) {
                                Set<Long> orgDisCt = cycleTablesToOrg.get(orgId);
                                if (orgDisCt.contains(cycleTablesId)) {
                                    Set<Long> ctDisTemplate = cycleTablesDetail.get(cycleTablesId);
                                    Pair<Long, Long> pair = Pair.onePair(orgId, cycleTablesId);
                                    if (ctDisTemplate.contains(templateId) && !orgCtDyoMap.containsKey(pair)) {
                                        orgCtDyoMap.put(pair, dyo);
                                    }
                                }
                            }
                        }
                    });
                }
                // An existing cycle-table report is kept when its (org, cycle table) pair still
                // has a template report, and the pair is then removed from the map. The map ends
                // up holding only pairs that have no cycle-table report yet. A second report for a
                // pair that was already matched falls to the else branch. An unmatched report is
                // deleted only when its status is weaving; otherwise it is just dropped from the
                // list.
                List<DynamicObject> dyoList = new ArrayList<>(16);
                if (!objectList.isEmpty()) {
                    objectList.forEach(dyo -> {
                        long orgId = dyo.getLong("entity");
                        long ctId = dyo.getLong("cycletable");
                        Pair<Long, Long> pair = Pair.onePair(orgId, ctId);
                        if (orgCtDyoMap.containsKey(pair)) {
                            dyoList.add(dyo);
                            orgCtDyoMap.remove(pair);
                        } else if (ReportStatusEnum.WEAVING.status().equals(dyo.getString("cycletabstatus"))) {
                            idList.add(dyo.getLong("id"));
                        }
                    });
                }
                // Pairs left in the map have a template report but no cycle-table report. New
                // records are created from them and reloaded with the same columns, plus model,
                // scene, year and period, so they join the kept ones.
                if (!orgCtDyoMap.isEmpty()) {
                    List<Long> records = ReportRecordUtil.batchSaveNewCtReportRecords(orgCtDyoMap);
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("bcm_cycletablereport",
                            "id,model,scene,fyear,period,cycletable,cycletable.name,cycletable.number,entity,cycletabstatus,creator,createtime,modifier,modifytime,currency"
                                    + getAddNewSelect(), new QFilter[]{new QFilter("id", "in", records)});
                    if (!dynamicObjectCollection.isEmpty()) {
                        dynamicObjectCollection.forEach(dyo -> dyoList.add(dyo));
                    }
                }
                // The caller holds this list, so its contents are replaced in place rather than
                // the variable being reassigned.
                objectList.clear();
                objectList.addAll(dyoList);
            }
        } else if (!objectList.isEmpty()) {
            objectList.forEach(dyo -> idList.add(dyo.getLong("id")));
            objectList.clear();
        }
        if (!idList.isEmpty()) {
            DeleteServiceHelper.delete("bcm_cycletablereport", new QFilter[]{new QFilter("id", "in", idList)});
        }
    }

    private void getReportListByCT(HashMap<String, Long> F7idMap, List<DynamicObject> reportColls,
                                   List<DynamicObject> reportList, Set<Long> selectCtNodes, Set<Long> orgrange,
                                   Map<Long, Set<Long>> cycleTablesToOrg, Map<Long, Pair<Long, String>> orgId2CyDys, boolean isEcCurrency) {
        F7idMap = getF7id(F7idMap);
        if (F7idMap == null) {
            return;
        }
        if (selectCtNodes != null && !selectCtNodes.isEmpty()) {
            // key：组织 value：(套表 -> 套表报表)
            Map<Long, Map<Long, DynamicObject>> dyoMap = new HashMap<>(16);
            if (reportColls != null && !reportColls.isEmpty()) {
                // A later report for the same org and cycle table overwrites an earlier one.
                reportColls.forEach(ctReport -> {
                    long entityId = ctReport.getLong("entity");
                    if (!dyoMap.containsKey(entityId)) {
                        dyoMap.put(entityId, new HashMap<>(10));
                    }
                    Map<Long, DynamicObject> dynamicObjectMap = dyoMap.get(entityId);
                    dynamicObjectMap.put(ctReport.getLong("cycletable"), ctReport);
                });
            }
            HashMap<String, Long> finalF7idMap = F7idMap;
            // Every distributed (org, cycle table) pair in the selection yields exactly one row.
            // An existing report is removed from dyoMap once used, so it cannot be added again.
            // For example, take an org with two selected cycle tables, one of them reported, plus
            // one report for a cycle table outside the selection. That gives three rows: one
            // filled, one unweave and one left over.
            orgrange.stream().forEach(orgId -> {
                selectCtNodes.stream().forEach(nodeId -> {
                    if (cycleTablesToOrg.containsKey(orgId) && cycleTablesToOrg.get(orgId).contains(nodeId)) {
                        DynamicObject dynamicObject = null;
                        if (dyoMap.containsKey(orgId) && dyoMap.get(orgId).containsKey(nodeId)) {
                            dynamicObject = dyoMap.get(orgId).remove(nodeId);
                            if (dyoMap.get(orgId) == null || dyoMap.get(orgId).isEmpty()) {
                                dyoMap.remove(orgId);
                            }
                        }
                        addReportToList(dynamicObject, finalF7idMap, orgId, nodeId, reportList, isEcCurrency, orgId2CyDys);
                    }
                });
                // Reports left for this org, for cycle tables not selected or not distributed to
                // it, are still listed. Reports of orgs outside orgrange never are.
                if (dyoMap != null && dyoMap.containsKey(orgId) && dyoMap.get(orgId) != null) {
                    Map<Long, DynamicObject> objectMap = dyoMap.get(orgId);
                    objectMap.entrySet().forEach(entry -> addReportToList(entry.getValue(), finalF7idMap, orgId,
                            entry.getKey(), reportList, isEcCurrency, orgId2CyDys));
                }
            });
        }
    }

    private void addReportToList(DynamicObject dyo, HashMap<String, Long> finalF7idMap, long orgId, long id,
                                 List<DynamicObject> reportList, boolean isEcCurrency, Map<Long, Pair<Long, String>> orgId2CyDys) {
        DynamicObject reportListObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        if (dyo != null) {
            reportListObject.set("modifier", dyo.getLong("modifier"));
            reportListObject.set("modifytime", dyo.getDate("modifytime"));
            reportListObject.set("sendbacker", dyo.getLong("sendbacker"));
            reportListObject.set("sendbacktime", dyo.getDate("sendbacktime"));
            reportListObject.set("sendbacktimes", dyo.get("sendbacktimes"));
            reportListObject.set("commitor", dyo.getLong("commitor"));
            reportListObject.set("committime", dyo.getDate("committime"));
            reportListObject.set("committimes", dyo.get("committimes"));
            reportListObject.set("firstcommittime", dyo.getDate("firstcommittime"));
            reportListObject.set("completetime", dyo.getDate("completetime"));
            reportListObject.set("completer", dyo.get("completer"));
            reportListObject.set("cycletablerpt", dyo.getLong("id"));
        }
        // groupid ties the row to this page, so doDeleteReportList clears it on the next refresh.
        reportListObject.set("groupid", gainGroupId());
        reportListObject.set("model", finalF7idMap.get("modelf7id"));
        reportListObject.set("scene", finalF7idMap.get("scenariof7id"));
        reportListObject.set("fyear", finalF7idMap.get("yearf7id"));
        reportListObject.set("period", finalF7idMap.get("periodf7id"));
        // Per-organization currency applies only when the org has an entry; otherwise the F7
        // currency is used.
        Long currId = isEcCurrency && orgId2CyDys.get(orgId) != null
                ? orgId2CyDys.get(orgId).p1 : finalF7idMap.get("currencyf7id");
        reportListObject.set("currency", currId);
        reportListObject.set("entity", orgId);
        // A cycle table with no report yet is listed as unweave.
        reportListObject.set("reportstatus", dyo == null ? ReportStatusEnum.UNWEAVE.status() : dyo.getString("cycletabstatus"));
        reportListObject.set("creator", getUserId());
        reportListObject.set("createtime", new Date());
        reportListObject.set("cycletable", id);
        reportListObject.set("report", null);
        reportList.add(reportListObject);
    }

    private void doDeleteReportList() {
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":fgroupid", 1, gainGroupId());
        DB.execute(BCMConstant.DBROUTE, "delete from t_bcm_reportlist where fgroupid = ? ", params);
    }

    /**
     * Returns null when no node id is given or the tree is not cached, and a possibly empty set
     * otherwise, so callers must tell the two apart.
     */
    private Set<Long> getTemplateIds(String selectedNodeId, boolean includeAllSubordinate, boolean includeDirectLevel) {
        Set<Long> templateIdSet = new HashSet<>();
        if (selectedNodeId != null && !selectedNodeId.isEmpty()) {
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(),
                    isCycleTablesView() ? "cache_treecycletables" : "cache_treetemplate");
            if (treeModel == null) {
                return null;
            }
            TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectedNodeId);
            getTemplateIdsByTreeNode(templateTreeNode, includeAllSubordinate, includeDirectLevel, templateIdSet);
            return templateIdSet;
        }
        return null;
    }

    /**
     * @param selectCtNode:
     * @return Set<Long>
     * @Description: 按套表查询去获取模板id权限
     */
    private Set<Long> getCycleTablesIds(String selectCtNode) {
        Set<Long> templateIdSet = new HashSet<>();
        if ("root".equals(selectCtNode)) {
            //如果根目录 说明不需要按套表过滤了
            return new HashSet<>(16);
        }
        // The node must exist as a bcm_cycletable record. Any other id, including an empty one,
        // yields an empty set.
        if (selectCtNode != null && !selectCtNode.isEmpty() && QueryServiceHelper.exists("bcm_cycletable", LongUtil.toLong(selectCtNode))) {
            TreeModel<?> treeModel = TreeModel.toTreeModel(this.getPageCache(), "cache_treecycletables");
            if (treeModel == null) {
                return new HashSet<>(16);
            }
            TemplateTreeNode templateTreeNode = (TemplateTreeNode) treeModel.searchByNodeId(selectCtNode);
            // When the node is no longer in the tree, the cycle-table view falls back to the
            // default tab. The label is reset and the root id is cached as the selection, so the
            // next build uses the root.
            if (templateTreeNode == null) {
                if (this.isCycleTablesView()) {
                    Label orgLabel = (Label) this.getView().getControl("templatelabel");
                    String ctMessage = ResManager.loadKDString("套表：", "ReportListPlugin_112", "fi-bcm-formplugin", new Object[0]);
                    orgLabel.setText(ctMessage + this.getTabInfo("ctTabInfo").name);
                    //缓存切换到默认tab的
                    this.getPageCache().put("ctselectedNodeId", treeModel.getRoot().getId());
                }
                return new HashSet<>(16);
            }
            // A non-root node gives its own id. The root gives the ids of its direct children that
            // are not templates, with no deeper levels.
            if (!"root".equals(templateTreeNode.getNumber())) {
                templateIdSet.add(LongUtil.toLong(templateTreeNode.getId()));
            } else {
                templateTreeNode.getChildren().forEach((childNode) -> {
                    if (!((TemplateTreeNode) childNode).isIstemplate()) {
                        templateIdSet.add(LongUtil.toLong(childNode.getId()));
                    }
                });
            }
            return templateIdSet;
        }
        return new HashSet<>(16);
    }
}
