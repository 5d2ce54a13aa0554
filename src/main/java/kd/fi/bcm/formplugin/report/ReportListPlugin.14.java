package kd.fi.bcm.formplugin.report;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.mergecontrol.MergeControlHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryMemberDetailsHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DataCollectRecordEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.taskmanage.helper.TaskReportHelper;

public class ReportListPlugin extends AbstractBaseListPlugin implements TabSelectListener, TreeNodeClickListener, IRefreshList, MainPage {

    private static final String period = "period";
 
    /**
     * Operations that need an open org data period when CM012 is on. The list also holds keys this
     * method never receives.
     */
    private static List<String> orgUseList_ItemKeys = Lists.newArrayList(
            "baritemap_ok","baritemap_cancel","baritemap_submit","baritemap_return","btn_delete","baritemap_checkup");

    /**
     * 记录表状态操作事件处理
     * 编制完成、取消编制完成、上报、打回
     */
    private void templatesStatusClickEvent(String srcItemKey, Map<String, String> data) {
        // 判断是否为状态相关按钮
        List<String> itemKeys = Lists.newArrayList("baritemap_ok", "baritemap_cancel", "baritemap_submit", "baritemap_return");
        Map<String,String> itemkey2name = new HashMap<>(4);
        itemkey2name.put("baritemap_ok", ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin"));
        itemkey2name.put("baritemap_cancel",ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin"));
        itemkey2name.put("baritemap_submit",ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin"));
        itemkey2name.put("baritemap_return",ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin"));
        // Keys other than the four status buttons return here, before any query.
        if (!itemKeys.contains(srcItemKey)) {
            return;
        }
        // 合规检查结果 key:组织+模板 value:检查结果
        Map<Pair<Long, Long>, CheckResultenum> results = new HashMap<>();
        DynamicObject[] templates = getSelectTemplates(true);
        // Only complete runs the compliance check. For the other keys, results stays empty.
        if ("baritemap_ok".equals(srcItemKey)) {
            List<String> otherDim = Lists.newArrayList("model", "scenario", "year", "period", "currency");
            Map<String, String> map = getCurrentFilterParam(otherDim, "number");
            // Without filter members the tip is shown but processing continues with no check
            // results.
            if (map == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择维度成员。", "ReportListPlugin_57", "fi-bcm-formplugin"));
            } else {
                // True only outside consolidation and outside report query.
                boolean fromCompiling = !isCsl() && !isFromReportQuery();
                long cslschemeId = ((DynamicObject) getModel().getValue("cslscheme")).getLong("id");
                results =ReportServiceHelper.checkUpChkForCt(map, templates, false,
                        fromCompiling, getModelId(), getModelNum(), isCsl(), isCWPReport(),
                        isFromReportQuery(), isCycleTablesView(), isShowCTStatus(), getSelectedPks(), cslschemeId);
            }
        }
        List<Long> templateIdList = new ArrayList<>(16);
        List<Long> baseEntityIdSet = new ArrayList<>(16);
        Map<Long, Long> entityMap = new HashMap<>(16);
        List<String> orgNums = new ArrayList<>(16);
        // Maps the org's base member id to the template ids whose formula fetch is executing or
        // ready. Those templates are refused in the loop below.
        HashMultimap<Long, Long> datacollectData = HashMultimap.create();
        if (null != templates && templates.length != 0) {
            DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            DynamicObject modelDyo = (DynamicObject) getModel().getValue("model");
            // Returns before any report is touched if a period dimension is unset.
            if (sceneObj == null || yearObj == null || period == null || modelDyo == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择财年期间。", "ReportListPlugin_31", "fi-bcm-formplugin"));
                return;
            }
            long modelId = getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");

            for (DynamicObject template : templates) {
                long templateId = template.getLong("template.id");
                templateIdList.add(templateId);
                long entityId = template.getLong("entity.id");
                // Reports and fetch records are stored under the base member, so each selected
                // entity id is mapped to its base member id.
                Long baseMemberId = QueryMemberDetailsHelper.getBaseMemberId(entityId, "bcm_entitymembertree");
                entityMap.put(entityId, baseMemberId);
                baseEntityIdSet.add(baseMemberId);
                orgNums.add(template.getString("entity.number"));
            }

            // Only complete is blocked by pending formula fetches.
            if ("baritemap_ok".equals(srcItemKey)) {
                // 编制完成前查询正在执行或待执行的公式取数记录
                QFBuilder qfBuilder = new QFBuilder();
                qfBuilder.add("model", "=", modelId);
                qfBuilder.add("scenario", "=", sceneId);
                qfBuilder.add("fy", "=", yearId);
                qfBuilder.add("period", "=", periodId);
                qfBuilder.add("org", "in", baseEntityIdSet);
                qfBuilder.add("template", "in", templateIdList);
                qfBuilder.add("collectstatus", "in", Arrays.asList(
                        DataCollectRecordEnum.EXCUTING.index,
                        DataCollectRecordEnum.READY.index));
                DynamicObjectCollection datacollects = QueryServiceHelper.query("bcm_datacollect",
                        "template, org", qfBuilder.toArray());
                for (DynamicObject datacollect : datacollects) {
                    datacollectData.put(datacollect.getLong("org"), datacollect.getLong("template"));
                }
            }
        }
    	

        ((ClientViewProxy)this.getView().getService(IClientViewProxy.class)).removeAction("showForm");
        if (templates != null) {
            BCMOperationResult operationResult = new BCMOperationResult();
            operationResult.setBillCount(templates.length);
            List<Object> successIds = new ArrayList<>();
            List<DynamicObject> NotSaveTemplate = new ArrayList<>();
            List<String> WrongStatusTemplateName = new ArrayList<>();
            List<String> CheckErrorTemplateName = new ArrayList<>();
            ReportStatusEnum reportStatus = null;
            String opName = "";
            DynamicObject sceneObj = (DynamicObject) getModel().getValue("scenario");
            DynamicObject yearObj = (DynamicObject) getModel().getValue("year");
            DynamicObject period = (DynamicObject) getModel().getValue("period");
            DynamicObject cyobj = (DynamicObject) getModel().getValue("currency");

            long modelId = getModelId();
            long sceneId = sceneObj.getLong("id");
            long yearId = yearObj.getLong("id");
            long periodId = period.getLong("id");
            Map<String, String> orgNum2Names = EntityVersioningUtil.getOrgNameByFYAndPeriod(getModelNum(), orgNums,
                yearObj.getString("number"), period.getString("number"), sceneObj.getLong("id"));
            
            QFilter modelid = new QFilter("model", "=", modelId);
            QFilter scenceid = new QFilter("scene", "=", sceneId);
            QFilter fyid = new QFilter("fyear", "=", yearId);
            QFilter periodid = new QFilter("period", "=", periodId);
            QFilter templateId = new QFilter("template", "in", templateIdList);
            QFilter entityid = new QFilter("entity", "in", baseEntityIdSet);
            DynamicObjectCollection reports = QueryServiceHelper.query("bcm_reportentity",
                "id,reportstatus,model,fyear,period,scene,currency,entity,template",
                new QFilter[]{modelid, scenceid, fyid, periodid, templateId, entityid, getReportTypeFilter()});
            HashMap<String, DynamicObject> objectObjectHashMap = new HashMap<>(reports.size());
            // The report reference fields are read as strings and joined into the lookup key used
            // for rows with no report. The same format is rebuilt per template below, so both must
            // change together.
            for (DynamicObject report : reports) {
                String reportKey = String.format("%s_%s_%s_%s_%s_%s", report.getString("model"), report.getString("fyear"),
                    report.getString("period"), report.getString("currency"), report.getString("entity"),
                    report.getString("template"));
                objectObjectHashMap.put(reportKey, report);
            }

            // Keyed by base org id. p1 supplies the currency id when a template's currency is EC
            // or DC.
            Map<Long, Pair<Long, String>> orgId2CyDys = DimensionServiceHelper.getCurrencyDynaByOrgIds(modelId, baseEntityIdSet);
            // 管理报表记录 key:组织+管理报表
            Map<Pair<Object,Object>,DynamicObject> orgCtReportMap = new HashMap<>(16);
            Map<Pair<Object,Object>,Long> ctOrgRptStatusMap = new HashMap<>(16);
            Map<Long,String> temNameMap = new HashMap<>(16);
            Map<Pair<Long, Long>, Set<Long>> pairMap = preDataForCtView(baseEntityIdSet.stream().collect(Collectors.toSet()),temNameMap);
            // Receives the two empty maps and is read afterwards. orgCtReportMap is keyed by (org,
            // cycle-table id), and ctOrgRptStatusMap maps (org, template id) to the cycle-table
            // id.
            getCtReportRecord(orgCtReportMap,ctOrgRptStatusMap,entityMap,orgId2CyDys);
            // The cycle-table path applies only when the cycle-table view shows cycle-table
            // status.
            boolean isDoCt = isCycleTablesView() && isShowCTStatus();

            if (isDoCt){
                // 取消编制完成和打回时只计管理报表数量
                operationResult.setBillCount(!"baritemap_cancel".equals(srcItemKey) &&
                        !"baritemap_return".equals(srcItemKey) ? templates.length + orgCtReportMap.size() : orgCtReportMap.size());
            }
            Set<String> failCtList = new HashSet<>(16);
            // 组织 + 管理报表 -> 校验通过列表和校验失败列表
            Map<Pair<Object,Object>,Pair<List<Long>,List<Long>>> orgCtCheckTemplateResult = new HashMap<>(16);
            Map<Pair<Object,Object>,Pair<List<Long>,List<Long>>> orgCtTemplateResult = new HashMap<>(16);
            Set<String> wrongStatusCycleTableName = new HashSet<>(16);
            // 已处理的组织
            Set<Long> orgSet = new HashSet<>(16);
            List<Object> successIdsForCt = new ArrayList<>(16);
            // 管理报表ID -> 名称
            Map<Long,String> allCtNameMap = new HashMap<>(16);
            // 前置数据准备
            initBatchOperationData(templates,sceneObj,yearObj,period);
            // 是否是版本化情景
            boolean quoteScene = MergeControlHelper.isQuoteScene(modelId, sceneId);
            // Each template passes three skip checks in order: formula fetch in progress,
            // unversioned org in a versioned scene, then a closed org data period. A skipped
            // template is never added to orgSet or the per-cycle-table result maps.
            for (DynamicObject template : templates) {
                Long orgId = entityMap.get(template.get("entity.id"));
                Set<Long> tems = datacollectData.get(orgId);
                if (!CollectionUtils.isEmpty(tems) && tems.contains(template.getLong("template.id"))) {
                    dealOperationResult(operationResult, String.format(ResManager.loadKDString("组织 %1s 模板 %2s 公式取数中，不可执行%3s操作。", "ReportListPlugin_170", "fi-bcm-formplugin"), orgNum2Names
                        .getOrDefault(template.getString("entity.number"), template.getString("entity.name")), template.getString("template.name"), itemkey2name.get(srcItemKey)),
                        itemkey2name.get(srcItemKey));
                    continue;
                }
                if (quoteScene) {
                    // Caches the version check per thread under the model number joined with the
                    // org id. Several templates of one org then cost a single query.
                    Boolean isVersion = (Boolean) ThreadCache.get(getModelNum() + orgId, () -> {
                        return MergeControlHelper.isVersionedOrg(modelId, sceneId, yearId, periodId, orgId);
                    });
                    if (!isVersion) {
                        dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s: 版本化情景下，未执行版本化组织 %2s 不可 %3s。", "ReportListPlugin_161", "fi-bcm-formplugin"),
                            template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
                            itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                        continue;
                    }
                }
                // 组织数据期间状态控制
                if(ConfigServiceHelper.getBoolParam(Long.valueOf(getModelId()), "CM012")
                    && orgUseList_ItemKeys.contains(srcItemKey)
                    && !getBillListOrgPeriodStatus().contains(template.getString("entity.number")) ){
                    dealOperationResult(operationResult, String.format(ResManager.loadKDString("%1s:  %2s 组织数据期间已关闭或未开启，不可 %3s操作。", "ReportListPlugin_165", "fi-bcm-formplugin"),
                            template.getString("template.name"), orgNum2Names.getOrDefault(template.getString("entity.number"), template.getString("entity.name")),
                            itemkey2name.get(srcItemKey)), itemkey2name.get(srcItemKey));
                    continue;
                }
                orgSet.add(orgId);
                // 按组织 + 模板查找所属管理报表
                Pair<Object,Object> pair = Pair.onePair(orgId,template.get("template.id"));
                Long ctId = null;
                if (ctOrgRptStatusMap != null && ctOrgRptStatusMap.containsKey(pair)) {
                    ctId = ctOrgRptStatusMap.get(pair);
                }
                // 取管理报表的状态和名称
                Pair<Object,Object> pair1 = Pair.onePair(orgId,ctId);
                String ctReportStatus = null;
                String cycleTableName = null;
                if (ctId != null && !orgCtReportMap.isEmpty() && orgCtReportMap.containsKey(pair1)){
                    DynamicObject dynamicObject = orgCtReportMap.get(pair1);
                    // A bcm_cycletablereport record keeps its status in cycletabstatus and the
                    // name on a nested cycletable object. Other records use reportstatus and the
                    // dotted cycletable.name.
                    if ("bcm_cycletablereport".equals(dynamicObject.getDynamicObjectType().getName())){
                        ctReportStatus = dynamicObject.getString("cycletabstatus");
                        cycleTableName = dynamicObject.getDynamicObject("cycletable").getString("name");
                    }else {
                        ctReportStatus = dynamicObject.getString("reportstatus");
                        cycleTableName = dynamicObject.getString("cycletable.name");
                    }
                    allCtNameMap.put(ctId,cycleTableName);
                }

                Long reportid = template.getLong("report.id");
                String status = template.getString("reportstatus");
                Long id = template.getLong("template.id");
                // A report id of 0 means this row has no joined report, so the report is looked up
                // in the batch query by the composite key. EC and DC currencies are swapped for
                // the org's own currency id from orgId2CyDys. If no record matches, reportid stays
                // 0 and status keeps the row's value.
                if (reportid == 0) {
                    String currencyNumber = template.getString("currency.number");
                    long currencyId;
                    if("EC".equals(currencyNumber) || "DC".equals(currencyNumber)){
                        currencyId = orgId2CyDys.get(orgId).p1;
                    }else{
                        currencyId = template.getLong("currency.id");
                    }

                    // The field order must match the key built for the reports map: model, fyear,
                    // period, currency, entity, template. For example, ids 1, 2, 3, 4, 5, 6 give
                    // "1_2_3_4_5_6". Scene is left out because the reports query already filters
                    // on sceneId.
                    String templateKey = String.format("%s_%s_%s_%s_%s_%s", template.getString("model.id"), template.getString("fyear.id"), template.getString("period.id"),currencyId, Long.toString(orgId), template.getString("template.id"));
                    DynamicObject reportRecord = objectObjectHashMap.get(templateKey);
                    if (reportRecord != null) {
                        reportid = reportRecord.getLong("id");
                        status = reportRecord.getString("reportstatus");
                    }
                }
                // This is null for every key except complete, and when no dimension filter was
                // available for the check.
                CheckResultenum result = results.get(Pair.onePair(template.getLong("entity.id"), template.getLong("template.id")));
                // For complete, verifyCompleteStatus receives the flag and may set it. For cancel,
                // submit and return it is set after the verify call. A true flag files the report
                // under its cycle table's failure list.
                AtomicBoolean flag = new AtomicBoolean(false);
                boolean isContinue = false;
                switch (srcItemKey) {
                    // 编制完成
                    case "baritemap_ok":
                        // Without cycle-table status, complete always proceeds. With it, it
                        // proceeds only while the cycle table is neither complete nor committed.
                        isContinue = !isDoCt;
                        if (isDoCt){
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        opName = ResManager.loadKDString("编制完成", "ReportListPlugin_36", "fi-bcm-formplugin");
                        verifyCompleteStatus(operationResult,template,status,successIds,reportid,isContinue, ctReportStatus, isDoCt, cycleTableName,
                                successIdsForCt, wrongStatusCycleTableName,result,CheckErrorTemplateName,flag,NotSaveTemplate,WrongStatusTemplateName, opName);
                        reportStatus = ReportStatusEnum.COMPLETE;
                        break;
                    // 取消编制完成
                    case "baritemap_cancel":
                        // In the cycle-table view, cancel needs the cycle table to be complete.
                        // Otherwise it needs the status to be neither complete nor committed,
                        // which a null status passes.
                        if (isDoCt){
                            isContinue = ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        }else {
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }
                        opName = ResManager.loadKDString("取消编制完成", "ReportListPlugin_38", "fi-bcm-formplugin");
                        verifyCancelStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, wrongStatusCycleTableName, opName);
                        reportStatus = ReportStatusEnum.WEAVING;
                        // Outside the cycle-table view, a report that was not accepted but belongs
                        // to a cycle table counts as a failure for that cycle table.
                        flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
                        break;
                    // 上报
                    case "baritemap_submit":
                        // Submit needs a complete cycle table only when cycle-table status is
                        // shown.
                        isContinue = !isDoCt || ReportStatusEnum.COMPLETE.status().equals(ctReportStatus);
                        opName = ResManager.loadKDString("上报", "ReportListPlugin_40", "fi-bcm-formplugin");
                        verifySubmitStatus(operationResult, template, status, successIds, reportid, isContinue, isDoCt, cycleTableName, successIdsForCt, wrongStatusCycleTableName, opName);
                        reportStatus = ReportStatusEnum.COMMIT;
                        flag.set(!successIds.contains(reportid) && !successIdsForCt.contains(reportid) && ctId != null);
                        break;
                    // 打回
                    case "baritemap_return":
                        // In the cycle-table view, return needs a committed cycle table.
                        if (isDoCt) {
                            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }else {
                            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
                        }

                        opName = ResManager.loadKDString("打回", "ReportListPlugin_44", "fi-bcm-formplugin");
                        verifyBackStatus(operationResult, template, status, successIds, reportid, isContinue, ctReportStatus, isDoCt, cycleTableName, wrongStatusCycleTableName, failCtList, opName);
                        reportStatus = ReportStatusEnum.BACK;
                        flag.set(isDoCt ? false : !successIds.contains(reportid) && ctId != null);
                        break;
                    default:
                        break;
                }
                // 初始化该组织 + 管理报表的报表校验结果
                if(!orgCtCheckTemplateResult.containsKey(pair1)){
                    orgCtCheckTemplateResult.put(pair1,Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
                }
                // 初始化该组织 + 管理报表的模板校验结果
                if(!orgCtTemplateResult.containsKey(pair1)){
                    orgCtTemplateResult.put(pair1,Pair.onePair(new ArrayList<>(16), new ArrayList<>(16)));
                }
                // Only existing reports allowed by the cycle-table status enter the per-org
                // results. Failures also record the cycle table name in failCtList.
                if (reportid != 0L && isContinue){
                    if(flag.get()){
                        orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                        failCtList.add(cycleTableName);
                        orgCtTemplateResult.get(pair1).p2.add(id);
                    }else {
                        orgCtCheckTemplateResult.get(pair1).p1.add(reportid);
                        orgCtTemplateResult.get(pair1).p1.add(id);
                        if ((!successIds.contains(reportid) || !successIdsForCt.contains(reportid))){
                            successIdsForCt.add(reportid);
                        }
                    }
                }
                // 报表未生成时按检查结果分到成功或失败列表
                if (reportid == 0L && srcItemKey.equals("baritemap_ok")){
                    if(result == CheckResultenum.FAIL){
                        orgCtCheckTemplateResult.get(pair1).p2.add(reportid);
                        orgCtTemplateResult.get(pair1).p2.add(id);
                    }else {
                        orgCtTemplateResult.get(pair1).p1.add(id);
                    }
                }
            }
            // This holds the name from the last template that reached the switch. It stays empty
            // when every template was skipped.
            this.getPageCache().put("opName",opName);
            // Cycle-table results are merged only for complete and submit.
            if ("baritemap_ok".equals(srcItemKey) || "baritemap_submit".equals(srcItemKey)) {
                mergeOperationResult(pairMap,orgCtCheckTemplateResult,operationResult,temNameMap,allCtNameMap,
                        NotSaveTemplate,orgCtTemplateResult,wrongStatusCycleTableName,failCtList);
            }
            //用户任务维度权限校验
            if ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey)) {
                buildUserTaskParams(Boolean.TRUE);
                String errorMsgByUsertask = TaskReportHelper.checkCommitByUserTask(isTabUserTask(), isCycleTablesView(), isShowCTStatus(), getPageCache(), orgCtCheckTemplateResult,
                        orgCtReportMap, "baritemap_submit".equals(srcItemKey));
                if (StringUtils.isNotEmpty(errorMsgByUsertask)) {
                    dealOperationResult(operationResult, errorMsgByUsertask, opName);
                    // 校验不通过时不再处理任何报表
                    if (!isCycleTablesView()) {
                        successIds.clear();
                    } else {
                        // 移除后续不需要处理的表
                        orgCtCheckTemplateResult.clear();
                    }
                }
            }
            // Some templates have unsaved reports, so the state is kept in the page cache. It is
            // finished either now, when the global skip-prompt parameter is on, or by the
            // "confirm_allcompletereport" confirm callback. Cycle-table entries are cached only
            // when all their maps are non-empty and cycle-table status applies.
            if (!NotSaveTemplate.isEmpty()) {
                getPageCache().put("saveReportIds", SerializationUtils.toJsonString(successIds));
                getPageCache().put("notSaveTemplate", ObjectSerialUtil.toByteSerialized(NotSaveTemplate));
                getPageCache().put("WrongStatusTemplateName", SerializationUtils.toJsonString(WrongStatusTemplateName));
                getPageCache().put("CheckErrorTemplateName", SerializationUtils.toJsonString(CheckErrorTemplateName));
                getPageCache().put("wrongStatusCycleTableName", SerializationUtils.toJsonString(wrongStatusCycleTableName));
                getPageCache().put("operationResult",  ObjectSerialUtil.toByteSerialized(operationResult));
                if (!orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty() && !ctOrgRptStatusMap.isEmpty() && isDoCt){
                    getPageCache().put("ct_org_rptstatusmap", SerializationUtils.serializeToBase64(ctOrgRptStatusMap));
                    getPageCache().put("org_ct_reportList", SerializationUtils.serializeToBase64(orgCtReportMap));
                    getPageCache().put("org_ct_template_result", SerializationUtils.serializeToBase64(orgCtCheckTemplateResult));
                    getPageCache().put("org_ctnumber_faillist", SerializationUtils.toJsonString(failCtList));
                    getPageCache().put("org_select_list", SerializationUtils.toJsonString(orgSet));
                    getPageCache().put("saveReportIdsforct", SerializationUtils.toJsonString(successIdsForCt));
                    getPageCache().put("pairMap" , ObjectSerialUtil.toByteSerialized(pairMap));
                    getPageCache().put("orgCtTemplateResult" , ObjectSerialUtil.toByteSerialized(orgCtTemplateResult));
                    getPageCache().put("temNameMap" , ObjectSerialUtil.toByteSerialized(temNameMap));
                    getPageCache().put("allCtNameMap", ObjectSerialUtil.toByteSerialized(allCtNameMap));
                }
                if (ConfigServiceHelper.getGlobalBoolParam("isPskipRPTPrompt")) {
                    this.completereport();
                } else {
                    this.getView()
                            .showConfirm(
                                    ResManager.loadKDString("部分报表未编制，是否确认标记编制完成？",
                                            "ReportListPlugin_47", "fi-bcm-formplugin"),
                                    MessageBoxOptions.YesNo,
                                    new ConfirmCallBackListener("confirm_allcompletereport"));
                }
            } else {
                actionComplete(successIds, WrongStatusTemplateName, CheckErrorTemplateName, operationResult,reportStatus,srcItemKey,wrongStatusCycleTableName,failCtList,data);
                if (isDoCt && !orgCtCheckTemplateResult.isEmpty() && !orgCtReportMap.isEmpty()){
                    if (!successIdsForCt.isEmpty()) {
                        // The cycle-table report ids are merged into successIds before the
                        // cycle-table step, so the status refresh below also covers them.
                        successIds.addAll(successIdsForCt);
                    }
                    actionCompleteForCtrpt(reportStatus,orgCtCheckTemplateResult,orgCtReportMap,successIds,orgSet,srcItemKey);
                }else {
                    // Without a cycle-table step, the cached list selection is dropped.
                    getPageCache().remove("billlist_chose_cache");
                }
                // Statuses are refilled only after submit or return changed at least one report.
                if (!successIds.isEmpty() && ("baritemap_submit".equals(srcItemKey) || "baritemap_return".equals(srcItemKey))) {
                    fillReportStatus(baseEntityIdSet.stream().collect(Collectors.toSet()));
                }
            }
        }
    }
 
}
