package kd.fi.bcm.formplugin.report;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.permission.perm.PermPackageList;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.business.util.TemplateDistributionOrgUtil;
import kd.fi.bcm.business.util.TemplateRangeService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.BcmThreadCache;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;
import kd.fi.bcm.formplugin.util.TemplateUtil;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener,
        IRefreshList, MainPage {

    // 是否没有组织树
    private boolean withoutOrgTree = false;
    // 组织的权限
    private PermPackageList permMap;
    // 模板树是否在组织树之前初始化
    boolean initTempTree_BeforeOrgTree = false;

    /**
     * 查询并刷新报表列表
     *
     * @param f7IdMap 视图条件
     */
    private void doPrepareReportList(HashMap<String, Long> f7IdMap) {
        // 刷新列表之前，先重置复选框数据显示
        setCheckBoxNum(null);
        // 创建报表列表
        List<DynamicObject> reportList = createReportList(f7IdMap, null, null);
        // With nothing to show, the counts stay at the zeros set above and nothing is saved.
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        // 更新数据库
        updateReportList(reportList, true);
    }

    private List<DynamicObject> updateReportList(List<DynamicObject> reportList, boolean isSetStatus) {
        // Org ids must be turned back from base members to original org ids before saving. This
        // changes the passed objects in place.
        change2OriginalEntity(reportList);
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bcm_reportlistentity");
        List<DynamicObject> dynamicObjects = new ArrayList<>(16);

        if (!reportList.isEmpty()) {
            int orm_maxobjects = 100000;
            int fetchSize = orm_maxobjects;
            // Saves in batches of at most 100000 rows. With 250000 rows the batches are 100000,
            // 100000 and 50000. The next pass sees pos equal to the size, so fetchSize becomes 0
            // and the loop ends. An empty list never reaches the loop.
            for (int pos = 0; pos <= reportList.size() && fetchSize > 0; pos += fetchSize) {
                fetchSize = orm_maxobjects;
                if (fetchSize > reportList.size() - pos) {
                    fetchSize = reportList.size() - pos;
                }
                if (fetchSize > 0) {
                    DynamicObject[] objects = (DynamicObject[]) BusinessDataWriter.save(dynamicObject.getDynamicObjectType(),
                            reportList.subList(pos, pos + fetchSize).toArray(new DynamicObject[]{}));
                    if (!isSetStatus) {
                        dynamicObjects.addAll(Arrays.stream(objects).collect(Collectors.toList()));
                    }
                }
            }
        }
        // Counts are computed over the whole list before removeNotInCheckboxs trims it. The labels
        // therefore show every status, while the list keeps only the checked ones. The caller's
        // list is changed in place.
        if (isSetStatus) {
            setAllReportStatus4Import(reportList);
            setCheckBoxNum(reportList);
        }
        // Saved objects are collected only when isSetStatus is false; otherwise the returned list
        // is empty.
        return dynamicObjects;
    }

    private String getAddNewSelect() {
        // The leading comma lets the string be appended directly to an existing select field list.
        return ",sendbacker,sendbacktime,sendbacktimes,commitor,committime,committimes,firstcommittime,completer,completetime";
    }

    /**
     * 从树上获取权限内的组织
     *
     * @param orgroot
     * @return Set<Long>
     */
    public Set<Long> getSelectedOrgIds(OrgTreeNode orgroot) {
        // 获取权限内的组织
        Set<Long> orgIds = getSelectedOri_Org(orgroot);
        // The ids returned are base member ids; change2OriginalEntity maps them back before
        // saving.
        orgIds = QueryMemberDetailsHelper.change2BaseMember(orgIds);
        return orgIds;
    }

    protected Set<Long> getSelectedOri_Org(OrgTreeNode orgroot) {
        Set<Long> orgIds = new HashSet<>();
        Set<Long> orgIdsWithoutShareNode = new HashSet<>();
        getPermOrg(orgroot, orgIds, orgIdsWithoutShareNode);
        // 只查有权限的
        if (isCM() || isRPT()) {
            // Filtering happens only in CM or RPT, and only if a permission map is cached.
            // Otherwise every org under the node is kept, shared nodes included.
            PermPackageList permMap = getCachePermMap();
            if (permMap != null) {
                orgIds = orgIds.stream().filter(
                        e -> permMap.getPermEnum(e) != PermEnum.NOPERM
                ).collect(Collectors.toSet());
            }
        }
        return orgIds;
    }

    private List<Pair<String, String>> getDimensionPairList(boolean isEcCurrency) {
        List<Pair<String, String>> dimensionPairList = Lists.newArrayList(
                Pair.onePair("scenario", "bcm_scenemembertree"),
                Pair.onePair("year", "bcm_fymembertree"),
                Pair.onePair("period", "bcm_periodmembertree")
        );
        // Without an org tree the currency dimension is never checked. With one, it is checked
        // only when the currency is not EC.
        if (withoutOrgTree) {
            return dimensionPairList;
        }
        if (!isEcCurrency) {
            dimensionPairList.add(Pair.onePair("currency", "bcm_currencymembertree"));
        }
        return dimensionPairList;
    }

    /**
     * 根据选中的维度信息 获取模板树 选中的节点 及其下层节点的模版id清单
     */
    protected Set<Long> getSelectTemplateIdSet(String cycleTablesId) {
        TabInfo tempTabInfo = getTabInfo(getTabLabelInfo());
        // A null cycleTablesId falls back to the id of the selected tab.
        Set<Long> selectTemplateIdSet = getTemplateIds((cycleTablesId == null) ? tempTabInfo.id + "" : cycleTablesId, true, false);
        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    /**
     * 过滤无权限的模板
     * @param selectTemplateIdSet
     * @return
     */
    protected Set<Long> filterTemplateByPermClass(Set<Long> selectTemplateIdSet){
        // Model managers see every template. For other users, ids listed under key "1" of the
        // permission map are removed. A null set is returned unchanged.
        boolean modelManager = MemberPermHelper.isModelManager(getModelId());
        if (!modelManager){
            ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_templateentity", String.valueOf(getModelId()), String.valueOf(getUserId()));
            List<Long> noPermIds = map.get("1");
            if (!CollectionUtils.isEmpty(noPermIds) && selectTemplateIdSet != null){
                selectTemplateIdSet = selectTemplateIdSet.stream().filter(
                        (id) -> !noPermIds.contains(id)
                ).collect(Collectors.toSet());
            }
        }
        return selectTemplateIdSet;
    }

    /**
     * 根据选中的多个模板树节点 获取其及下层节点的模版id清单
     */
    protected Set<Long> getSelectTemplateIdSetByList(List<Long> cycleTablesIds) {
        Set<Long> selectTemplateIdSet = new HashSet<>(16);
        for (Long cycleTablesId : cycleTablesIds) {
            selectTemplateIdSet.addAll(getTemplateIds(String.valueOf(cycleTablesId), true, false));
        }
        return filterTemplateByPermClass(selectTemplateIdSet);
    }

    /**
     * 刷新列表数据前将组织的基础成员id还原为原组织id
     *
     * @param reportList
     */
    private void change2OriginalEntity(List<DynamicObject> reportList) {
        if (reportList == null || reportList.isEmpty()) {
            return;
        }
        Set<Long> originalOrgIds = getOrgRange();
        Map<Long, Long> mapIds = getEntityBaseMemberIds(originalOrgIds);
        Map<Long, Long> base2OrginalMap = new HashMap<>();
        // Inverts the map to base id -> original id. If two original ids share one base id, the
        // one put last wins.
        mapIds.entrySet().forEach(e -> base2OrginalMap.put(e.getValue(), e.getKey()));
        for (DynamicObject r : reportList) {
            // 组织
            String field = r.getDataEntityType().getProperties().containsKey("entity") ? "entity" : "entity.id";
            boolean isDynaObject = r.get(field) instanceof DynamicObject;
            Long tmpId = isDynaObject ? r.getDynamicObject(field).getLong("id") : r.getLong(field);
            if (base2OrginalMap.containsKey(tmpId)) {
                if (isDynaObject) {
                    r.getDynamicObject(field).set("id", base2OrginalMap.get(tmpId));
                } else {
                    r.set(field, base2OrginalMap.get(tmpId));
                }
            }
        }
    }

    protected QFilter getReportTypeFilter() {
        return kd.fi.bcm.business.util.TemplateUtil.getReportTypeFilter();
    }

    /**
     * 获取树节点及其下级的组织
     *
     * @param orgroot
     * @param orgIds
     * @param orgIdsWithoutShareNode
     */
    private void getPermOrg(OrgTreeNode orgroot, Set<Long> orgIds, Set<Long> orgIdsWithoutShareNode) {
        if (orgroot.getChildren() != null && !orgroot.getChildren().isEmpty()) {
            // Post-order walk: children are added before the node itself. Shared nodes go into
            // orgIds but not into orgIdsWithoutShareNode.
            for (ITreeNode<Object> treeNode : orgroot.getChildren()) {
                getPermOrg((OrgTreeNode) treeNode, orgIds, orgIdsWithoutShareNode);
            }
        }
        orgIds.add(orgroot.getId());
        if (!orgroot.getStoragetype().equals(StorageTypeEnum.SHARE.getOIndex())) {
            orgIdsWithoutShareNode.add(orgroot.getId());
        }
    }

    /**
     * 判断与页面所选维度 与 模板 维度 是否有交集，无交集 返回true 跳过该模板
     *
     * @param dimensionPairList
     * @param templateModel
     * @return
     */
    private boolean handleTemplateViewPageDim(List<Pair<String, String>> dimensionPairList, TemplateModel templateModel, boolean isNewModel) {
        DynamicObject sel_org = getSelectedEntity();
        String modelNum = MemberReader.findModelNumberById(getModelId());
        // A selected org outside the template's view range skips the template before any other
        // dimension is checked.
        if (sel_org != null) {
            boolean isInnerRange = TemplateRangeService.isViewInnerRange("bcm_entitymembertree",
                    templateModel, sel_org.getLong("id"));
            if (!isInnerRange) {
                // 组织不在范围内
                return true;
            }
        }

        // Returns true as soon as one dimension is out of range, which means the template is
        // skipped. An empty F7 leaves that dimension unconstrained.
        for (int i = 0; i < dimensionPairList.size(); i++) {
            // 若模板不是按维度保存，不校验场景维度
            if (!templateModel.isSaveByDim() && DimEntityNumEnum.SCENARIO.getEntityNum().equals(dimensionPairList.get(i).p2)) {
                continue;
            }
            String f7Key = dimensionPairList.get(i).p1;
            DynamicObject dy = (DynamicObject) getModel().getValue(f7Key);
            if (dy == null) {
                continue;
            }
            boolean isInnerRange = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel, dy.getLong("id"));
            // 币种维度特殊处理：DC/EC 时按所选组织的币种校验
            if (f7Key.equals("currency")) {
                // When the template tree was built before the org tree, the currency dimension is
                // skipped outright, including the final range check below.
                if(this.initTempTree_BeforeOrgTree){continue;}
                // For DC or EC the template also matches if the selected org's own currency is in
                // range. That currency comes from the thread-cached "org_curr" map, or else from
                // the currency number on the entity node. Without that cache entry or a selected
                // org, only the plain range result counts.
                if ("DC".equals(dy.getString("number")) || "EC".equals(dy.getString("number"))) {
                    if (ThreadCache.get("org_curr") != null) {
                        Map<Long, DynamicObject> org_curr = (Map<Long, DynamicObject>) ThreadCache.get("org_curr");
                        if (sel_org != null) {
                            DynamicObject cyDy = org_curr.get(sel_org.getLong("id"));
                            Long curId = null;
                            if (cyDy != null) {
                                curId = cyDy.getLong("id");
                            } else {
                                // use currency number setting from org
                                IDNumberTreeNode node = BcmThreadCache.findNodeById(modelNum, DimTypesEnum.ENTITY.getNumber(), sel_org.getLong("id"));
                                if (node != IDNumberTreeNode.NotFoundTreeNode) {
                                    IDNumberTreeNode currencyNode = BcmThreadCache.findMemberByNum(modelNum,
                                            DimTypesEnum.CURRENCY.getNumber(), node.getCurrency());
                                    if (currencyNode != IDNumberTreeNode.NotFoundTreeNode) {
                                        curId = currencyNode.getId();
                                    }
                                }
                            }
                            if (curId != null)
                                isInnerRange = isInnerRange || TemplateRangeService.isInnerRangeNotAnalyCY(dimensionPairList.get(i).p2,
                                        templateModel, dy.getLong("id"), curId);
                        }
                    }
                }
            }
            // For a new model, a year outside the range still matches when the template range
            // holds the CurrentYear or LastYear member. The period branch below does the same with
            // CurrentPeriod and LastPeriod.
            if(isNewModel && f7Key.equals("year")) {
                if (!isInnerRange) {
                    boolean isCurrentOrLastYear = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                            templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentYear", templateModel.getModelId()))
                            ||
                            TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastYear", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastYear;
                }
            } else if(isNewModel && f7Key.equals("period")) {
                if (!isInnerRange) {
                    boolean isCurrentOrLastPeriod = TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2,
                            templateModel,
                            getIdByNumber(dimensionPairList.get(i).p2, "CurrentPeriod", templateModel.getModelId())) ||
                            TemplateRangeService.isInnerRange(dimensionPairList.get(i).p2, templateModel,
                                    getIdByNumber(dimensionPairList.get(i).p2, "LastPeriod", templateModel.getModelId()));
                    isInnerRange = isCurrentOrLastPeriod;
                }
            }

            if (!isInnerRange) {
                return true;
            }
        }
        return false;
    }

    /**
     *
     * @param orgId
     * @param templateModel
     * @return 是否包含过滤组织
     */
    private boolean handleTemplateFilterDim(long orgId, TemplateModel templateModel) {
        //过滤维度为空，不过滤组织
        if (!templateModel.getFilterDimensionEntries().isEmpty() &&
                templateModel.getFilterDimensionEntries().stream().anyMatch(fd -> DimTypesEnum.ENTITY.getNumber().equals(fd.getDimension().getNumber()))) {
            // The filter-dimension and filter-property checks both write into the same status, and
            // the result reflects both. Templates with no entity filter dimension include every
            // org.
            TemplateRangeService.RangeStatus status = new TemplateRangeService.RangeStatus();
            TemplateRangeService.handleFilterDimRange(status, "bcm_entitymembertree", templateModel, orgId, null);
            TemplateRangeService.handleFilterPropRange(status, "bcm_entitymembertree", templateModel, orgId, null);
            return status.isInner();
        }
        return true;
    }

    /**
     * @param ids 合并组织ids
     * @return
     */
    private Map<Long, Boolean> queryOrgLeafInfo(Set<Long> ids) {
        Map<Long, Boolean> leafInfo = new HashMap<>(ids.size());
        long copyFromId = 0L;
        // 记录组织及共享组织的源组织是否为叶子节点
        long modelId = ((DynamicObject) getModel().getValue("model")).getLong("id");
        for (Long id : ids) {
            IDNumberTreeNode node = MemberReader.findMemberById(((DynamicObject) getModel().getValue("model")).getLong("id"), "bcm_entitymembertree", id);
            leafInfo.put(id, node.isLeaf());
            // For a shared org the source org's leaf flag is recorded too. A copyFromId of 0 means
            // there is no source.
            if (node.isShare()) {
                copyFromId = node.getCopyfromId();
                if (copyFromId != 0) {
                    leafInfo.put(copyFromId, MemberReader.findMemberById(modelId, "bcm_entitymembertree", copyFromId).isLeaf());
                }
            }
        }
        return leafInfo;

    }

    /**
     * 根据编码获取成员id，结果缓存在线程缓存中
     *
     * @param entity
     * @param number
     * @return
     */
    private Object getIdByNumber(String entity, String number, Long modelId) {
        // Cached per thread under a key such as "id:bcm_fymembertree|CurrentYear". The model id is
        // not part of the key.
        return ThreadCache.get("id:" + entity + "|" + number, () -> {
            DynamicObject at = BusinessDataServiceHelper.loadSingleFromCache(entity, "id",
                    new QFilter[]{new QFilter("number", "=", number), new QFilter("model", "=", modelId)}
            );
            return at.getLong("id");
        });
    }

    /**
     * 设置每个状态的报表个数
     *
     * @param reportList
     */
    private void setCheckBoxNum(List<DynamicObject> reportList) {
        setReportStatusCheckboxCount(reportList);
        // 不在复选框中，则移出报表集合
        removeNotInCheckboxs(reportList);
        // 缓存选中复选框
        cacheCheckBox();
    }

    /**
     * 获取 模板->组织 映射关系
     *
     * @param modelId
     * @param selectTemplateIdSet
     * @param orgRangeBsaeMembers
     * @return <模板id,组织id>
     */
    private Map<Long, Set<Long>> getDistributeMapFromCacheNew(Object modelId, Set<Long> selectTemplateIdSet, Set<Long> orgRangeBsaeMembers) {
        // The user task tab maps templates to orgs through the task helper; other tabs use
        // template dispensing.
        if (isTabUserTask()) {
            return TaskReportHelper.getTemplate2OrgMap(selectTemplateIdSet, orgRangeBsaeMembers);
        } else {
            return TemplateDistributionOrgUtil.getTemplate2OrgMapOfDispense(Long.valueOf(modelId.toString()), selectTemplateIdSet, orgRangeBsaeMembers);
        }
    }

    /**
     * 缓存复选框勾选项
     */
    private void cacheCheckBox() {
        List<String> boxstatus = new ArrayList<>();
        for (ReportStatusEnum rse : ReportStatusEnum.values()) {
            String key = "box_" + rse.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            // Only statuses whose checkbox exists on the page are cached. Values are stored as
            // status() returns them, not upper-cased.
            if (iDataEntityProperty != null) {
                // 缓存选中项
                if ((Boolean) getModel().getValue(key)) {
                    boxstatus.add(rse.status());
                }
            }
        }
        getPageCache().put("reportstatus", SerializationUtils.toJsonString(boxstatus));
    }

    /**
     * 不在复选框中，则移出报表集合
     */
    private void removeNotInCheckboxs(List<DynamicObject> reportList) {
        List<String> statusCheckbox = getCheckboxStatus();
        if (reportList != null) {
            // Both sides are upper-cased with Locale.ENGLISH, so the match depends neither on the
            // default locale nor on the case of stored status values. A null list is left as is.
            reportList.removeIf(obj -> !statusCheckbox.contains(obj.getString("reportstatus").toUpperCase(Locale.ENGLISH)));
        }

    }

    /**
     * 根据所选复选框，获取所选报表状态
     *
     * @return
     */
    private List<String> getCheckboxStatus() {
        List<String> statusCheckbox = new ArrayList<>();
        // 全选
        if ((Boolean) getModel().getValue("box_all")) {
            for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
                statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
            }
            return statusCheckbox;
        }
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            String key = "box_" + reportStatusEnum.number();
            DataEntityPropertyCollection properties = getModel().getDataEntityType().getProperties();
            IDataEntityProperty iDataEntityProperty = properties.get(key);
            if (iDataEntityProperty != null) {
                if ((Boolean) getModel().getValue(key)) {
                    statusCheckbox.add(reportStatusEnum.status().toUpperCase(Locale.ENGLISH));
                }
            }
        }
        return statusCheckbox;
    }

    /**
     * 设置每个状态的报表个数
     *
     * @param reportList 报表集合
     */
    private void setReportStatusCheckboxCount(List<DynamicObject> reportList) {
        Map<ReportStatusEnum, Integer> statusCountMap = new HashMap<>(16);
        // Every status starts at zero, so labels of statuses absent from the list are reset.
        for (ReportStatusEnum reportStatusEnum : ReportStatusEnum.values()) {
            statusCountMap.put(reportStatusEnum, 0);
        }
        if (reportList != null) {
            for (DynamicObject dynamicObject : reportList) {
                ReportStatusEnum key = ReportStatusEnum.getStatusEnumBy(dynamicObject.getString("reportstatus"));
                statusCountMap.put(key, statusCountMap.get(key) + 1);
            }
            setCount("lab_all", reportList.size());
        } else {
            setCount("lab_all", 0);
        }
        setStatusCountLabel(statusCountMap);
    }

    private void setStatusCountLabel(Map<ReportStatusEnum, Integer> statusCountMap) {
        for (Map.Entry<ReportStatusEnum, Integer> entry : statusCountMap.entrySet()) {
            setCount("lab_" + entry.getKey().number(), entry.getValue());
        }
    }

    /**
     * 设置数量值
     *
     * @param labelName 页面标签名
     * @param count     数量值
     */
    private void setCount(String labelName, int count) {
        Label lab = getControl(labelName);
        if (lab != null) {
            // Shown in full-width parentheses: a count of 12 becomes "（12）". Labels missing from
            // the page are ignored.
            lab.setText("（" + count + "）");
        }
    }

    /**
     * 分币种
     *
     * @param reportColls
     * @param entityId
     * @param templatemodel
     * @param iscurrencyinner
     * @param org_curr
     * @param defCpId
     * @return
     */
    private Boolean doByCurrency(DynamicObjectCollection reportColls, Long entityId, TemplateModel templatemodel, Map<String, Boolean> iscurrencyinner,
            Map<Long, DynamicObject> org_curr, Long defCpId) {
        //组织没有对应币种时，判定为非范围内
        if (!org_curr.containsKey(entityId)) {
            return false;
        }
        long definiteCurrencyId = org_curr.get(entityId).getLong(getDTProperty("bcm_currencymembertree", "id", org_curr.get(entityId)));
        Map<Long, Long> rptId2CYIds = (Map<Long, Long>) ThreadCache.get("rptId2CYIds"); //报表id-币种
        Map<Long, Long> rptId2OrgIds = (Map<Long, Long>) ThreadCache.get("rptId2OrgIds"); //报表id-组织
        Set<Long> toDel_rpts = (Set<Long>) ThreadCache.get("toDel_rpts");
        //当报表与该组织的币种不匹配时，标记为待删除
        for (Map.Entry<Long, Long> entry : rptId2OrgIds.entrySet()) {
            if (entry.getValue().equals(entityId)) {
                long reportCurrencyId = rptId2CYIds.get(entry.getKey());
                if (definiteCurrencyId != reportCurrencyId) {
                    toDel_rpts.add(entry.getKey());
                }
            }
        }

        String currencyNum = org_curr.get(entityId).getString(getDTProperty("bcm_currencymembertree", "number", org_curr.get(entityId)));
        // The range result is cached per currency number, so three orgs sharing CNY cost one range
        // check instead of three. A currency counts as in range if either the no-conversion check
        // or the normal check passes.
        Boolean isCurrencyInTemplateInnerRange = iscurrencyinner.get(currencyNum);
        if (isCurrencyInTemplateInnerRange == null) {
            //校验币种维度是否在范围内，不考虑折算
            isCurrencyInTemplateInnerRange = TemplateRangeService.isInnerRangeNotAnalyCY("bcm_currencymembertree", templatemodel,
                    definiteCurrencyId, defCpId);
            isCurrencyInTemplateInnerRange = isCurrencyInTemplateInnerRange || TemplateRangeService.isInnerRange("bcm_currencymembertree", templatemodel,
                    definiteCurrencyId, defCpId);
            iscurrencyinner.put(currencyNum, isCurrencyInTemplateInnerRange);
        }
        return isCurrencyInTemplateInnerRange;
    }
}
