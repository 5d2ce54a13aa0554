package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.chkcheck.serviceHelper.ChkCheckStatusHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.ReportEditStatus;
import kd.fi.bcm.business.template.model.RightVersionTemplateParams;
import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeBuilder;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.tree.report.TemplateTreeNode;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.datatypeutil.DataTypeConvertUtil;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.TemplateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.report.context.ReportListContextProvider;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /**
     * 判断是否选定组织树
     */
    private boolean withoutOrgTree = false;
    /**
     * 定义成员变量：时间格式化器
     */
    private static DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    /**
     * 收集模板节点下的模板ID
     *
     * @param templateTreeNode            模板节点
     * @param isIncludeSubDirectories     是否包含下级分支
     * @param isIncludeImmediateDirectory 是否包含直属分支
     * @param templateIdSet               收集模板ID的集合
     */
    private void getTemplateIdsByTreeNode(TemplateTreeNode templateTreeNode, boolean isIncludeSubDirectories,
                                          boolean isIncludeImmediateDirectory, Set<Long> templateIdSet) {
        if (templateTreeNode == null) {
            return;
        }
        if (templateTreeNode.isIstemplate()) {//如果当前节点是真实有效的表，则直接获取节点ID
            templateIdSet.add(Long.valueOf(templateTreeNode.getId()));
        } else {//如果当前节点是模板分组
            // With no org tree, templates are read from the database for every catalog under this
            // group, not by walking the cached tree. The include flags are ignored on this path.
            if (withoutOrgTree) {
                //存储所有的子分组节点
                List<ITreeNode<Object>> childNodeList = new ArrayList<>(16);
                //获取当前模板分组下的所有子分组节点集合
                getAllChildNode((ITreeNode) templateTreeNode, childNodeList);
                QFilter qFilter = new QFilter("model", "=", getModelId());
                QFilter usageFilter = new QFilter("usage", "=", '1');
                // Report-query use drops the usage condition, so templates of any usage are
                // listed.
                if ("queryreport".equals(getFormCustomParam("used"))) {
                    usageFilter = null;
                }
                if (usageFilter != null) {
                    qFilter.and(usageFilter);
                }
                // Only fixed and dynamic templates are listed. The type is compared as a string.
                QFilter typeFilter = new QFilter("templatetype", "in", com.google.common.collect.Lists.newArrayList(TemplateTypeEnum.FIX.getType() + "", TemplateTypeEnum.DYNA.getType() + ""));
                qFilter.and(typeFilter);
                qFilter.and(new QFilter("status", "=", '1'));
                //设置子模板分组过滤条件
                qFilter.and(new QFilter("templatecatalog", "in", DataTypeConvertUtil.convert(childNodeList.stream().map(n -> n.getId()).collect(Collectors.toList()))));

                GuidePageUtils.filterCatalogTree(getView(), qFilter);
                // Narrows further to templates the current user is authorised for in this model.
                kd.fi.bcm.business.util.TemplateUtil.addFilterForUserAuth(qFilter, getModelId(), Long.valueOf(RequestContext.get().getUserId()));
                DynamicObjectCollection tempColls = TreeBuilder.getTempTreeDynamicObjects(() -> new QFilter[]{qFilter}, null);
                templateIdSet.addAll(tempColls.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                return;
            } else {
                List<ITreeNode<Object>> treeNodeList = templateTreeNode.getChildren();
                for (ITreeNode<Object> node : treeNodeList) {
                    if (((TemplateTreeNode) node).isIstemplate()) {
                        templateIdSet.add(Long.valueOf(node.getId()));
                    } else if (isIncludeSubDirectories || isIncludeImmediateDirectory) {
                        List<ITreeNode<Object>> childNodeList = node.getChildren();
                        for (ITreeNode<Object> childNode : childNodeList) {
                            if (((TemplateTreeNode) childNode).isIstemplate()) {
                                templateIdSet.add(Long.valueOf(childNode.getId()));
                            } else {
                                if (isIncludeSubDirectories) {
                                    getTemplateIdsByTreeNode((TemplateTreeNode) childNode, isIncludeSubDirectories, isIncludeImmediateDirectory, templateIdSet);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取所有的子分组节点
     */
    private void getAllChildNode(ITreeNode<Object> node, List<ITreeNode<Object>> childNodeList) {
        // A node with no children is collected as it is. This is also how an empty group ends up
        // in the filter.
        if (node.getChildren() == null || node.getChildren().isEmpty()) {
            childNodeList.add(node);
            return;
        }
        for (ITreeNode<Object> childNode : node.getChildren()) {
            //如果当前子节点还存在子分组节点，则进行递归查找
            getAllChildNode(childNode, childNodeList);
            // A group that has children is added after each child is visited, so the catalog
            // filter covers the group itself as well as its leaf descendants.
            childNodeList.add(node);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if (ColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            String key = ((ColumnDesc) e.getSource()).getKey();
            if ("entity.name".equals(key)) {
                // ThreadCache keeps the deserialized map for the thread, so the page cache is read
                // once and not once per row.
                Map<String, String> treeCacheMap = ThreadCache.get("RLPKDTM", () -> (Map) ObjectSerialUtil.deSerializedBytes(getPageCache().get("treeCacheMap")));
                String orgNumber = e.getRowData().getString("entity.number");
                String formatValue = treeCacheMap.get(orgNumber);
                // A missing or empty entry in the tree map falls back to the row's own entity
                // name.
                if (org.apache.commons.lang3.StringUtils.isEmpty(formatValue)) {
                    formatValue = e.getRowData().getString("entity.name");
                }
                e.setFormatValue(formatValue);
            } else if ("datacollectstatus".equals(key) || "datacollecttime".equals(key)) {
                // The status table is queried once per thread and shared by both columns of every
                // row. An empty table leaves both columns unformatted.
                Table<String, String, DynamicObject> status = ThreadCache.get("STATUS", this::getDataCollectStatus);
                if (status == null || status.size() == 0) return;
                String orgNumber = e.getRowData().getString("entity.number");
                String templateNum = e.getRowData().getString("template.number");
                Object value = "";
                // Rows without a collect record keep their default display.
                if (status.contains(orgNumber, templateNum)) {
                    DynamicObject dy = (DynamicObject) status.get(orgNumber, templateNum);
                    if ("datacollectstatus".equals(key)) {
                        // A status outside 1 to 5 leaves the cell as an empty string.
                        switch (dy.getInt("collectstatus")) {
                            case 1:
                                value = DataCollectRecordEnum.TOEXCUTE.getValue();
                                break;
                            case 2:
                                value = DataCollectRecordEnum.EXCUTING.getValue();
                                break;
                            case 3:
                                value = DataCollectRecordEnum.EXECUTED.getValue();
                                break;
                            case 4:
                                value = DataCollectRecordEnum.BREAK.getValue();
                                break;
                            case 5:
                                value = DataCollectRecordEnum.READY.getValue();
                        }
                    } else if ((DataCollectRecordEnum.TOEXCUTE.index - 48) != dy.getInt("collectstatus")) {
                        // index 为字符，减去 '0' 得到状态值；待执行状态不显示时间
                        LocalDateTime localDateTime = LocalDateTime.ofInstant(dy.getDate("modifydate").toInstant(), ZoneId.systemDefault());
                        value = dateTimeFormatter.format(localDateTime);
                    }
                    e.setFormatValue(value);
                }
            }
        }
    }

    private Table<String, String, DynamicObject> getDataCollectStatus() {
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        // If scenario, year or period is not chosen, no records are read and the empty table makes
        // the status columns show nothing.
        if (getModel().getValue("scenario") == null) return statusTable;
        if (getModel().getValue("year") == null) return statusTable;
        if (getModel().getValue("period") == null) return statusTable;
        Set<Long> orgRange = getOrgRange();
        Set<Long> selectOrgIdSet = QueryMemberDetailsHelper.change2BaseMember(orgRange);
        long yearid = ((DynamicObject) getModel().getValue("year")).getLong("id");
        long periodid = ((DynamicObject) getModel().getValue("period")).getLong("id");
        long scenarioid = ((DynamicObject) getModel().getValue("scenario")).getLong("id");

        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("org", "in", selectOrgIdSet);
        qFilter.and("scenario", "=", scenarioid);
        qFilter.and("fy", "=", yearid);
        qFilter.and("period", "=", periodid);

        DynamicObjectCollection status = QueryServiceHelper.query("bcm_datacollect", "org.number, template.number, collectstatus, modifydate", qFilter.toArray());
        for (DynamicObject dy : status) {
            String org = dy.getString("org.number");
            String template = dy.getString("template.number");
            // Records with a blank org or template number are skipped. For a repeated pair, the
            // later record replaces the earlier one.
            if (StringUtils.isEmpty(org) || StringUtils.isEmpty(template)) continue;
            statusTable.put(org, template, dy);
        }
        return statusTable;
    }


    /**
     * 创建表报
     */
    private List<DynamicObject> createReportList(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet, Set<Long> orgrange) {
        Object modelId = (f7IdMap.get("modelf7id"));
        ReportListContextProvider provider = new ReportListContextProvider(this, true);
        // Records whether the caller supplied the templates. Only templates derived here are then
        // filtered by the user task below.
        boolean templateByCycle = selectTemplateIdSet != null;
        if (selectTemplateIdSet == null) {
            // In the user-task tab, the template tree root id is used to pick the template set.
            String cycleTablesId = isTabUserTask() ? getTemplateTreeRootId() : null;
            selectTemplateIdSet = getSelectTemplateIdSet(cycleTablesId);
        }

        if (isStageView()) {
            TabInfo tempTabInfo = getTabInfo(getTabLabelInfo());
            String selectTreeNodeId = getSelectTreeNodeId();
            // With no tree node selected, stage 0 is queried together with the tab's own stage.
            long nodeId = selectTreeNodeId == null ? 0 : Long.parseLong(selectTreeNodeId);
            QFilter filter = new QFilter("stage", "=", nodeId);
            filter.or(new QFilter("stage", "=", tempTabInfo.id));
            DynamicObjectCollection doc = QueryServiceHelper.query("bcm_distributionstage", "id,template.id,templatenum", filter.toArray());
            selectTemplateIdSet = new HashSet<>(16);
            selectTemplateIdSet.clear();
            for (DynamicObject temp : doc) {
                selectTemplateIdSet.add(temp.getLong("template.id"));
            }
            // 按有效的筛选方案过滤模板
            if (provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()) {
                selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
            }
        }
        // Callers get null, not an empty list, when no template is left to show.
        if (null == selectTemplateIdSet || selectTemplateIdSet.isEmpty()) return null;
        // Only in the user-task tab, in the cycle-tables view, and when CT status is hidden.
        Set<Long> templateByUserTask = (isTabUserTask() && isCycleTablesView() && !isShowCTStatus()) ? getSelectTemplateIdSetByList(TaskReportHelper.getTemplateByUserTask(getPageCache())) : null;
        TaskReportHelper.filterTemplateByUserTask(getPageCache(), selectTemplateIdSet, isTabUserTask() && !templateByCycle, templateByUserTask);

        TreeModel tm = (TreeModel<?>) TreeModel.toTreeModel(getPageCache(), "cache_treeentity");
        if (tm == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有任何组织成员权限。", "ReportListPlugin_12", "fi-bcm-formplugin", new Object[0]));
            return null;
        }
        if (provider.isNeedTip())
            this.getView().showTipNotification(ResManager.loadKDString("筛选方案无效。未设置有效的过滤条件，无法过滤任何数据。", "ReportListPlugin_155", "fi-bcm-formplugin", new Object[0]));
        Set<Long> orgIds = new HashSet<>(10);

        if (orgrange == null) {//组织树未选定组织时
            OrgTreeNode orgroot = (OrgTreeNode) tm.getRoot();
            orgIds = getSelectedOrgIds(orgroot);
            if (provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()) {
                orgIds.retainAll(provider.getSelectOrgIdByFilter());
            }
            // Drops the thread-cached base members so they are recomputed for the org set just
            // chosen.
            ThreadCache.remove("getOrgRangeBaseMember");
            orgrange = getOrgRangeBaseMember(orgIds);
        } else {
            orgrange = QueryMemberDetailsHelper.change2BaseMember(orgrange);
            // orgIds is the same set object as orgrange here, so the retainAll below also narrows
            // orgrange, and the currency, check-status and report queries later in this method see
            // only the orgs that pass the scheme filter.
            orgIds = orgrange;
            if (provider.isNeedSchemeFilter() && !provider.getSelectOrgIdByFilter().isEmpty()) {
                orgIds.retainAll(provider.getSelectOrgIdByFilter());
            }
        }
        if (provider.isNeedSchemeFilter() && !provider.getSelectTemplateIdByFilter().isEmpty()) {
            selectTemplateIdSet.retainAll(provider.getSelectTemplateIdByFilter());
        }
        // 获取组织对应的币种
        Map<Long, DynamicObject> org_curr = DimensionUtil.getCurrencyDynasByModelId((Long) modelId, orgrange, f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"));
        Map<Long, Long> orgId2CurId = new HashMap<>();
        org_curr.forEach((k, v) -> orgId2CurId.put(k, v.getLong(getDTProperty("bcm_currencymembertree", "id", v))));

        // With no consolidation scheme chosen, 0 is passed to the check-status query.
        long cslschemeId = getModel().getValue("cslscheme") == null ? 0 : ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
        Map<String, Pair<Integer, Integer>> statusMap = ChkCheckStatusHelper.getChkStatusMap(
                f7IdMap.get("modelf7id"),
                orgrange, f7IdMap.get("yearf7id"),
                f7IdMap.get("scenariof7id"),
                f7IdMap.get("periodf7id"),
                orgId2CurId,
                cslschemeId);


        DynamicObject cyF7Model = (DynamicObject) getModel().getValue("currency");
        // Both EC and DC count as entity currency when building check status.
        boolean isEcCurrency = CurrencyEnum.EC.number.equals(cyF7Model.getString("number")) ||
                CurrencyEnum.DC.number.equals(cyF7Model.getString("number"));

        RightVersionTemplateParams params = new RightVersionTemplateParams(getModelId(), f7IdMap.get("scenariof7id"),
                f7IdMap.get("yearf7id"), f7IdMap.get("periodf7id"),
                cyF7Model.getLong("id"), true);
        // A separate copy of the base-member org ids is handed to the parameters.
        Set<Long> orgSetId = new HashSet<>();
        orgSetId.addAll(orgrange);
        params.setOrgIds(orgSetId);
        params.setTemplateIds(selectTemplateIdSet);
        params.setQuery(isFromReportQuery());
        List<DynamicObject> reportList = buildReportListObjects(f7IdMap, selectTemplateIdSet, org_curr, statusMap, isEcCurrency, params);

        return reportList;
    }

    private List<DynamicObject> buildReportListObjects(HashMap<String, Long> f7IdMap, Set<Long> selectTemplateIdSet,
                                                       Map<Long, DynamicObject> org_curr,
                                                       Map<String, Pair<Integer, Integer>> statusMap,
                                                       boolean isEcCurrency, RightVersionTemplateParams params) {
        List<DynamicObject> reportList = new ArrayList<>();
        Map<Long, ReportEditStatus> reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);
        Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(
                "bcm_templateentity",
                "id, number, versionnumber, group",
                new QFBuilder("id", "in",
                         kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray()
        ).values();
        // This empties the set the caller passed in, which createReportList still holds; the
        // reassignment on the next line changes only this local variable.
        selectTemplateIdSet.clear();
        selectTemplateIdSet = templates.stream().map(t-> t.getLong(getDTProperty("bcm_templateentity","id", t))).collect(Collectors.toSet());
        Map<Long, Long> id2Groups = templates.stream().collect(Collectors.toMap(t -> t.getLong(getDTProperty("bcm_templateentity", "id", t)),
                t -> t.getLong(getDTProperty("bcm_templateentity", "group", t))));
        Map<String, String> id2Numbers = templates.stream().collect(Collectors.toMap(t -> t.getString("id"), t -> t.getString("number")));
        // Maps each template group to its template with version number 1, so check status is
        // looked up by a group's first version whatever version the row shows. Collectors.toMap
        // throws on a duplicate key, so each group must have exactly one version-1 template, and
        // each loaded template id must be unique.
        Map<Long,Long> groupId2FirVerTmpId = (Map<Long, Long>) QueryServiceHelper.query("bcm_templateentity", "id,number,group", new QFilter[]{new QFilter("group", "in", id2Groups.values()), new QFilter("versionnumber", "=", BigDecimal.ONE)})
                .stream().collect(Collectors.toMap(t -> t.getLong("group"), t -> t.getLong("id")));
        DynamicObjectCollection reportColls = QueryServiceHelper.query(ReportListPlugin.class.getName(), "bcm_reportentity",
                "id,template,template.number,template.group,entity,reportstatus,creator,createtime,modifier,modifytime,currency,description" + getAddNewSelect(),
                kd.fi.bcm.business.util.TemplateUtil.getReportRecordQueryFilter(reportStatus).toArray(), null);
        // Keyed by entity and template; if two reports share the same pair, the one read last
        // wins.
        Table<Long,Long,DynamicObject> org2temp2Rpts = HashBasedTable.create();
        for (DynamicObject report : reportColls) {
            org2temp2Rpts.put(report.getLong("entity"), report.getLong("template"), report);
        }
        // Any failure while building rows is only logged: the rows built so far are still
        // returned, and templateNumberSet is then not written to the page cache.
        try {
            Set<String> templateNumberSet = new HashSet<>();
            for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                    DynamicObject reportListObject = getReportList(f7IdMap, entry.getValue().getOrgId(), unweaveTemplate, null);
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        buildChkStatus(f7IdMap, statusMap, org_curr, isEcCurrency, groupId2FirVerTmpId.get(id2Groups.get(unweaveTemplate)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
                for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                    // Templates that already have a report record get their existing report row,
                    // looked up by the status map key and the template id. Unwoven templates above
                    // are passed null because they have no report row yet.
                    DynamicObject reportListObject = getReportList(f7IdMap, entry.getValue().getOrgId(), hasRptRecordTemp, org2temp2Rpts.get(entry.getKey(), hasRptRecordTemp));
                    if (reportListObject != null) {
                        reportList.add(reportListObject);
                        buildChkStatus(f7IdMap, statusMap, org_curr,isEcCurrency, groupId2FirVerTmpId.get(id2Groups.get(hasRptRecordTemp)), reportListObject);
                        templateNumberSet.add(id2Numbers.get(reportListObject.getString("template")));
                    }
                }
            }
            cacheTemplateIdSet(templateNumberSet, params);
        } catch (Exception e) {
            log.error(e);
        }
        return reportList;
    }

    private void cacheTemplateIdSet(Set<String> templateNumberSet, RightVersionTemplateParams params) {
        TabInfo tempTabInfo = getTabInfo(getTabLabelInfo());
        TreeModel<?> treeModel = TreeModel.toTreeModel(getPageCache(), isCycleTablesView()?"cache_treecycletables":"cache_treetemplate");
        AbstractTreeNode<Object> root = (AbstractTreeNode<Object>) treeModel.getRoot();
        // If the tab's selected node is the tree root, the numbers from the rows just built
        // already cover the whole tree. Otherwise the set is rebuilt from every template under the
        // root, so the cached templateNumberSet always spans the whole tree.
        if (tempTabInfo.isSelcectRoot && root.getId().equals(String.valueOf(tempTabInfo.getId()))) {
            getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(templateNumberSet));
        } else {
            try {
                // This reuses params: its template ids are replaced by all templates under the
                // root before the status count is run again. If the root is not a
                // TemplateTreeNode, the set stays empty.
                params.getTemplateIds().clear();
                if (root instanceof TemplateTreeNode) ((TemplateTreeNode) root).getAllChilds(params.getTemplateIds());
                Map<Long, ReportEditStatus> reportStatus = kd.fi.bcm.business.util.TemplateUtil.getCommitReportCount(params);
                Collection<DynamicObject> templates = BusinessDataServiceHelper.loadFromCache(
                        "bcm_templateentity",
                        "id, number",
                        new QFBuilder("id", "in",
                                kd.fi.bcm.business.util.TemplateUtil.getReportRecordAllTempIds(reportStatus)).toArray()
                ).values();
                Map<Long, String> id2Numbers = templates.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getString("number")));
                Set<String> allTempNumSets = new HashSet<>();
                for (Map.Entry<Long, ReportEditStatus> entry : reportStatus.entrySet()) {
                    for (Long unweaveTemplate : entry.getValue().getUnweaveTemplates()) {
                        allTempNumSets.add(id2Numbers.get(unweaveTemplate));
                    }
                    for (Long hasRptRecordTemp : entry.getValue().getHasRptRecordTemplates()) {
                        allTempNumSets.add(id2Numbers.get(hasRptRecordTemp));
                    }
                }
                getPageCache().put("templateNumberSet", SerializationUtils.toJsonString(allTempNumSets));
            } catch (Exception e) {
                log.error(e);
            }
        }
    }

}
