package kd.fi.bcm.formplugin.report;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.mergecontrol.MergeCondition;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.reportlist.cache.ReportRedisCache;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.CycleTablesServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.business.template.TemplatePermCrossUtil;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CurrencyEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.enums.TemplateUsageEnum;
import kd.fi.bcm.common.enums.template.CycleTableTaskEnum;
import kd.fi.bcm.common.model.MessageInfo;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    /***
     * 预处理数据：准备周期表下，组织可查询模板映射关系数据。
     */
    private Map<Pair<Long, Long>/* orgId, cycleTableId */, Set<Long>/* orgId可查询模板*/> preDataForCtView(Set<Long> orgrange,
                                                                                              Map<Long, String> temNameMap/*模板权限到数据权限展示用*/) {
        Map<Pair<Long, Long>, Set<Long>> map = new HashMap<>(16);
        // Outside the cycle-table view with status shown, an empty map is returned.
        if (isShowCTStatus() && isCycleTablesView()) {
            QFilter filter = new QFilter("id", "in", getSelectedPks());
            BillList billList = getView().getControl("billlistap");
            Map<Long/*entity*/, List<Long>/*cycleTableId*/> orgCtMap = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), "cycletable.id,entity.id",
                    new QFilter[]{ filter });
            if (!dynamicObjectCollection.isEmpty()) {
                Set<Long> ctSet = new HashSet<>(16);
                dynamicObjectCollection.forEach(dyo -> {
                    long ctId = dyo.getLong("cycletable.id");
                    ctSet.add(ctId);
                    long entityId = dyo.getLong("entity.id");
                    // Entity ids are reduced to their base member, so rows for different members
                    // of the same org merge under one key.
                    entityId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                    if (!orgCtMap.containsKey(entityId)) {
                        orgCtMap.put(entityId, new ArrayList<>(16));
                    }
                    List<Long> ctList = orgCtMap.get(entityId);
                    ctList.add(ctId);
                });
                //所有模板
                Set<Long> allTempIds = TemplatePermCrossUtil.getAllTemplateIds(getModelId(), isFromReportQuery(), false);
                //模板分发并过滤无权限模板
                Map<Long, Set<Long>> disMaps = getDistributeMapFromCacheNew(getModelId(), allTempIds, orgrange);
                disMaps = delNoOrgMember(disMaps, orgrange);
                Set<Long> tempIds = disMaps.keySet();
                //模板版本号+当前权限
                HashMap<String, Long> f7IdMap = getF7id(null);
                Set<Long> rTempIds = new HashSet<>(16);
                if (f7IdMap != null) {
                    Map<Long, Long> source2Right = kd.fi.bcm.business.util.TemplateUtil.getRightTplIdByVersioned(f7IdMap.get("modelf7id"), f7IdMap.get("yearf7id"),
                            f7IdMap.get("periodf7id"), tempIds);
                    List<Pair<String, String>> dimensionPairList = getDimensionPairList(false);
                    // Source templates are swapped for the ids valid for the current model, year
                    // and period, and only those are checked against the view dimensions.
                    rTempIds = new HashSet<>(source2Right.values());
                    List<TemplateModel> templateModelList = ReportRedisCache.queryTemplateModelFromCache(rTempIds, getModelId(), true);
                    //按权限剔除无权限的模板
                    for (TemplateModel templateModel : templateModelList) {
                        // A template is kept only when this check returns false and it is not a
                        // query-only template; kept ones also get their name recorded in
                        // temNameMap.
                        boolean flag = handleTemplateViewPageDim(dimensionPairList, templateModel, true);
                        if (!flag && !templateModel.getUsage().equals(TemplateUsageEnum.FORQUERY.getValue())) {
                            temNameMap.put(templateModel.getId(), templateModel.getName());
                        } else {
                            rTempIds.remove(templateModel.getId());
                        }
                    }
                }
                //周期表下分配模板
                Map<Long, Set<Long>> cycleTablesDetail = CycleTablesServiceHelper.getTmplDisCycleTablesDetail(getModelId(), ctSet);
                // rTempIds and disMaps are reassigned above, so effectively final copies are
                // needed inside the lambdas.
                Set<Long> finalRTempIds = rTempIds;
                Map<Long, Set<Long>> finalDisMaps = disMaps;
                orgCtMap.entrySet().forEach(entry -> {
                    Long orgId = entry.getKey();
                    List<Long> value = entry.getValue();
                    cycleTablesDetail.entrySet().forEach(entry1 -> {
                        Long ctId = entry1.getKey();
                        if (value.contains(ctId)) {
                            Set<Long> finaTemplates = new HashSet<>(16);
                            Set<Long> tempSet = entry1.getValue().stream().filter(id -> finalRTempIds.contains(id)).collect(Collectors.toSet());
                            tempSet.forEach(id -> {
                                if (finalDisMaps.get(id) != null && finalDisMaps.get(id).contains(orgId)) {
                                    finaTemplates.add(id);
                                }
                            });
                            // A pair is stored even when no template is left, so an empty set
                            // means the cycle table applies to the org but nothing in it is
                            // visible.
                            map.put(Pair.onePair(orgId, ctId), finaTemplates);
                        }
                    });
                });
            }
        }
        return map;
    }

    /**
     * 权重性业务：提交或回退
     */
    private void actionCommitOrCallback(String actionId, Object[] PKS) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bcm_rptdescription");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only the first selected key is used, so PKS must hold at least one element; entity,
        // fyear and period must be present in the data and parse as numbers.
        Map<String, String> data = ReportServiceHelper.getDataMap(Long.valueOf(PKS[0].toString()));
        Object currency = DimensionUtil.getOrgCurrency((DynamicObject) getModel().getValue("currency"), Long.valueOf(data.get("entity")),
                Long.valueOf(data.get("fyear")), Long.valueOf(data.get("period")));
        // The org currency is added before the status check so the dialog gets it in its
        // serialized data.
        data.put("currency", currency.toString());
        // 校验报表状态
        if (checkReportStatus(actionId, data)) {
            formShowParameter.setCustomParam("data", SerializationUtils.serializeToBase64(data));
            // The action id is the callback key, so the close handler can tell submit from reject.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, actionId));
            getView().showForm(formShowParameter);
        }
    }

    /**
     * 校验报表状态是否可提交/打回
     *
     * @param actionId action id
     * @param data     报表数据
     * @return true:通过 false：未通过
     */
    private boolean checkReportStatus(String actionId, Map<String, String> data) {
        // Submit needs a completed report; any other action id is treated as a reject and needs a
        // submitted report.
        if ("commit_callback".equals(actionId)) {
            if (!ReportStatusEnum.COMPLETE.status().equals(data.get("reportstatus"))) {
                getView().showTipNotification(ResManager.loadKDString("只可上报编制完成状态的报表。", "ReportListPlugin_39", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        } else {
            if (!ReportStatusEnum.COMMIT.status().equals(data.get("reportstatus"))) {
                getView().showTipNotification(ResManager.loadKDString("只可打回已上报状态的报表。", "ReportListPlugin_43", "fi-bcm-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    private void autoCommitOrgProcess(Set<Long> orgIds) {
        if (!isCycleTablesView() || !isShowCTStatus()) {
            return;
        }
        // Auto-submit runs only when model parameter CM036 is on and the user-task tab is not the
        // active one.
        if (ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM036") && !isTabUserTask()) {
            Map<Long, Set<Long>> cycleTablesDisByOrg = CycleTablesServiceHelper.getCycleTablesDisByOrg(getModelId(), orgIds);
            Map<Long, Set<Long>> map = new HashMap<>(cycleTablesDisByOrg.size());
            Set<Long> ctSet = new HashSet<>(16);
            QFilter qFilter = new QFilter("belongtask", "=", CycleTableTaskEnum.ONLYREJECT.getCode());
            qFilter.and("model", "=", getModelId());
            HashMap<String, Long> f7id = getF7id(null);
            if (f7id != null) {
                qFilter.and("scenario", "=", f7id.get("scenariof7id"));
            }
            // Cycle tables of the only-reject task in this model, narrowed to the current scenario
            // when the F7 values are present; with none there is nothing to submit.
            List<Object> list = QueryServiceHelper.queryPrimaryKeys("bcm_cycletable", new QFilter[]{qFilter}, "number", -1);
            if (list.isEmpty()) {
                return;
            }
            //组织周期表作用关系，作用周期表为仅打回任务。
            cycleTablesDisByOrg.forEach((orgId, ctIds) -> {
                if (ctIds != null && !ctIds.isEmpty()) {
                    ctIds.forEach(id -> {
                        if (list.contains(id)) {
                            if (!map.containsKey(orgId)) {
                                map.put(orgId, new HashSet<>(16));
                            }
                            map.get(orgId).add(id);
                            ctSet.add(id);
                        }
                    });
                }
            });
            // Nothing to check when no org is linked to an only-reject cycle table.
            if (ctSet.isEmpty() || map.isEmpty()) {
                return;
            }
            QFilter statusFilter = new QFilter("cycletabstatus", "=", ReportStatusEnum.COMMIT.status());
            QFilter orgFilter = new QFilter("entity", "in", map.keySet());
            QFilter ctQfilter = new QFilter("cycletable", "in", ctSet);
            // Only submitted reports count; a report that is filled in but not submitted still
            // blocks auto-submit.
            DynamicObjectCollection objects = QueryServiceHelper.query("bcm_cycletablereport", "id,entity.id,cycletable.id",
                    new QFilter[]{ getFilter(getF7id(null)), statusFilter, orgFilter, ctQfilter });
            if (objects == null || objects.isEmpty()) {
                return;
            }
            //只清除已经提交上报的数据，未来填写完不等于提交上报，不应包括在内。
            objects.forEach(dyo -> {
                if (map.get(dyo.getLong("entity.id")) != null) {
                    map.get(dyo.getLong("entity.id")).remove(dyo.getLong("cycletable.id"));
                }
            });
            Set<Long> commitOrgs = new HashSet<>(orgIds.size());
            //仅打回周期表全部已上报的组织。
            map.forEach((key, value) -> {
                if (value == null || value.isEmpty()) {
                    commitOrgs.add(key);
                }
            });
            if (commitOrgs.isEmpty()) {
                return;
            }
            HashMap<String, Long> F7idMap = getF7id(null);
            if (F7idMap == null) {
                return;
            }
            Long modelId = F7idMap.get("modelf7id");
            Long scenarioId = F7idMap.get("scenariof7id");
            Long yearId = F7idMap.get("yearf7id");
            Long periodId = F7idMap.get("periodf7id");
            String modelNumber = MemberReader.findModelNumberById(modelId);
            String sceneNumber = MemberReader.findScenaMemberById(modelNumber, scenarioId).getNumber();
            String yearNumber = MemberReader.findFyMemberById(modelNumber, yearId).getNumber();
            String periodNumber = MemberReader.findPeriodMemberById(modelNumber, periodId).getNumber();
            commitOrgs.forEach(orgId -> {
                McStatus mcStatus = McStatus.getMcStatus(modelId, orgId, scenarioId, yearId, periodId);
                IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelNumber, orgId);
                String orgNumber = orgNode.getNumber();
                //周期表提交
                FixedItem fixedItem = FixedItem.newOne(SimpleItem.newOne(modelId, modelNumber), SimpleItem.newOne(scenarioId, sceneNumber),
                        SimpleItem.newOne(yearId, yearNumber), SimpleItem.newOne(periodId, periodNumber));
                List<SimpleItem> orgList = Collections.singletonList(SimpleItem.newOne(orgId, orgNumber));
                fixedItem.setOrgList(orgList);
                MergeControlService mergeControlService = MergeControlService.getInstance();
                // Orgs whose flow is already submitted are skipped, so repeated runs never submit
                // the same org twice.
                if (!mcStatus.getFlow().isSubmit()) {
                    // Leaf orgs that still need calculation are calculated synchronously first, so
                    // the submit that follows works on calculated figures; parent orgs never get
                    // this step.
                    if (mcStatus.getCalculate().isNeeded() && orgNode.isLeaf()) {
                        MergeCondition mergeCondition = mergeControlService.getDefaultCalculateCondition();
                        mergeControlService.syncExecuteCalculate(fixedItem, mergeCondition);
                    }
                    Map<String, Object> stageConditionMap = new HashMap<>(16);
                    stageConditionMap.put("stepid", null);
                    stageConditionMap.put("opinion", ResManager.loadKDString("报表上报联动提交", "ReportListPlugin_138",
                            "fi-bcm-formplugin", new Object[0]));
                    // Child orgs are included in the submit.
                    stageConditionMap.put("includeson", "1");
                    stageConditionMap.put("stageoptype", StageOpTypeEnum.COMMIT.getCode());
                    stageConditionMap.put("isEc", "EC");
                    ResultBox resultBox = mergeControlService.stageOp(fixedItem, stageConditionMap);
                    if (!resultBox.isSuccess()) {
                        List<MessageInfo> messageList = resultBox.getMessageList();
                        List<String> errorMsg = messageList.stream().map(MessageInfo::getMessage).collect(Collectors.toList());
                        // Argument positions 1 to 4 are org, year, period and scenario, and 5 is
                        // the joined error list, matching the placeholders in the text.
                        getView().showTipNotification(String.format(
                                ResManager.loadKDString("本位币流程提交失败：%5$s。（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。",
                                        "ReportListPlugin_126", "fi-bcm-formplugin", new Object[0]),
                                orgNode.getName(),
                                MemberReader.findFyMemberById(modelNumber, yearId).getName(),
                                MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
                                MemberReader.findScenaMemberById(modelNumber, scenarioId).getName(),
                                String.join(",", errorMsg)));
                    } else {
                        getView().showSuccessNotification(String.format(
                                ResManager.loadKDString("本位币流程已经提交（组织：%1$s，年：%2$s，期间：%3$s，情景：%4$s）。",
                                        "ReportListPlugin_99", "fi-bcm-formplugin", new Object[0]),
                                orgNode.getName(),
                                MemberReader.findFyMemberById(modelNumber, yearId).getName(),
                                MemberReader.findPeriodMemberById(modelNumber, periodId).getName(),
                                MemberReader.findScenaMemberById(modelNumber, scenarioId).getName()));
                    }
                }
            });
        }
    }

    public void dealOperationResult(OperationResult operationResult, String message, String title) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setTitle(title);
        operateErrorInfo.setMessage(message);
        // The entry is added at error level; the caller decides how the result is shown.
        operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
        operationResult.addErrorInfo(operateErrorInfo);
    }

    public void getCtReportRecord(Map<Pair<Object, Object>, DynamicObject> orgCtReportMap,
                                  Map<Pair<Object, Object>, Long> ctOrgRptStatusMap, Map<Long, Long> entityMap, Map<Long, Pair<Long, String>> orgId2CyDys) {
        QFilter filter = new QFilter("id", "in", getSelectedPks());
        BillList billList = getView().getControl("billlistap");
        // True when the cycle-table status view is off; then only template ids are read from the
        // selected rows and the records come from bcm_cycletablereport instead.
        boolean flag = !isShowCTStatus() || !isCycleTablesView();
        String select = "";
        if (flag) {
            select = "template.id";
        } else {
            select = "cycletable,cycletable.id,cycletable.number,cycletable.name,entity.id,template.id,reportstatus,"
                    + "cycletablerpt.id,model.id,scene.id,fyear.id,period.id,currency.id";
        }
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(billList.getEntityType().getName(), select,
                new QFilter[]{ filter });
        List<DynamicObject> objectList = dynamicObjectCollection.stream().collect(Collectors.toList());
        if (flag) {
            Set<Long> ids = new HashSet<>(dynamicObjectCollection.size());
            dynamicObjectCollection.forEach(dynamicObject -> ids.add(dynamicObject.getLong("template.id")));
            QFilter templateFilter = new QFilter("report_entry.template.id", "in", ids);
            QFilter orgFilter = new QFilter("entity.id", "in", entityMap.values());
            DynamicObject currencyF7model = (DynamicObject) getModel().getValue("currency");
            // 是否是报表填报币种
            boolean isEcCurrency = CurrencyEnum.EC.number.equals(currencyF7model.getString("number")) || CurrencyEnum.DC.number.equals(currencyF7model.getString("number"));
            QFilter currencyfilter = null;
            // 非公币报表的过滤当前查询币种的过滤 or 公币才全部过滤
            if (!isEcCurrency) {
                currencyfilter = new QFilter("currency", "=", currencyF7model.getLong("id"));
            } else {
                // Always-true condition keeps the filter array free of null when no currency
                // filter applies.
                currencyfilter = new QFilter("1", "=", 1);
            }
            DynamicObject[] objects = BusinessDataServiceHelper.load("bcm_cycletablereport", (String) ("id,entity,entity.id,cycletable,cycletable.name,"
                    + "cycletabstatus,report_entry,report_entry.template,currency.id"), (QFilter[]) new QFilter[]{templateFilter,getFilter(getF7id(null)), orgFilter, currencyfilter});
            // The list is replaced by a copy of the loaded records; the copy from Arrays.asList is
            // fixed-size.
            objectList.clear();
            objectList = Arrays.asList(objects.clone());
            // For EC or DC, only records in the org's own currency (p1 of orgId2CyDys) are kept;
            // orgs missing from that map are dropped.
            if (isEcCurrency) {
                objectList = objectList
                                .stream().filter(
                                        dyn -> orgId2CyDys.get(dyn.getLong("entity.id")) != null && orgId2CyDys.get(dyn.getLong("entity.id")).p1 == dyn.getLong("currency.id"))
                                .collect(Collectors.toList());
            }
        }
        objectList.forEach(dynamicObject -> {
            Long ctId = dynamicObject.getLong("cycletable.id");
            // Records without a cycle table carry no status and are skipped.
            if (ctId == null || ctId == 0L) {
                return;
            }
            Long orgId = dynamicObject.getLong("entity.id");
            // In the cycle-table view the row's entity id is mapped through entityMap before it is
            // used as a key.
            if (!flag) {
                orgId = entityMap.get(orgId);
            }
            orgCtReportMap.put(Pair.onePair(orgId, ctId), dynamicObject);
            // 周期表可以维护模板列表
            Set<Long> templateIdSet = this.getSelectTemplateIdSet(ctId.toString());
            // Outside the cycle-table view, when no template list is kept for the cycle table, the
            // templates of the report entries are used instead.
            if (!this.isCycleTablesView() && (templateIdSet == null || templateIdSet.isEmpty())
                    && dynamicObject.getDynamicObjectCollection("report_entry") != null) {
                templateIdSet = new HashSet<>(16);
                for (DynamicObject dyo : dynamicObject.getDynamicObjectCollection("report_entry")) {
                    templateIdSet.add(dyo.getLong("template.id"));
                }
            }
            if (!templateIdSet.isEmpty()) {
                for (Long id : templateIdSet) {
                    // Keyed by org and template; if a template sits in several cycle tables of one
                    // org, the last record read wins.
                    ctOrgRptStatusMap.put(Pair.onePair(orgId, id), dynamicObject.getLong("cycletable.id"));
                }
            }
        });
    }
}
