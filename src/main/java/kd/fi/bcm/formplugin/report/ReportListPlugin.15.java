package kd.fi.bcm.formplugin.report;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.ReportServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ReportStatusEnum;
import kd.fi.bcm.common.enums.chkcheck.CheckResultenum;
import kd.fi.bcm.common.enums.config.ConfigEnum;
import kd.fi.bcm.common.model.BCMOperationResult;
import kd.fi.bcm.formplugin.AbstractBaseListPlugin;
import kd.fi.bcm.formplugin.common.IRefreshList;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;

/**
 * @description: 报表录入  
 */
public class ReportListPlugin extends AbstractBaseListPlugin implements  TabSelectListener ,TreeNodeClickListener,IRefreshList, MainPage {





    /**
     * This loads, once per batch, the data the per-report checks would otherwise query one by one,
     * and puts it in ThreadCache. It must run on the same thread before those checks, which read
     * it back by the same keys.
     */
    private void initBatchOperationData(DynamicObject[] templates, DynamicObject sceneObj, DynamicObject yearObj, DynamicObject period) {

        //提交，退回，完成，取消 需rpt_excuting的多线程数据进行批量校验。
        Set<Long> tmpIds = Arrays.stream(templates).map(t ->t.getLong("template.id")).collect(Collectors.toSet());
        QFilter templateFilter = new QFilter("id", "in", tmpIds);

        // These are the template settings (check status and unchecked entities) for the selected
        // templates only. They are keyed by id for the submit check.
        DynamicObjectCollection tmps = QueryServiceHelper.query("bcm_templateentity", "id,ischeckstatus,uncheckentity", new QFilter[]{templateFilter});
        //模板的配置属性缓存
        Map<Long, DynamicObject> id2Tmps = tmps.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));
        //填报组织 -> 父级组织
        Set<Long> orgIds = Arrays.asList(templates).stream().map(k -> k.getLong("entity.id")).collect(Collectors.toSet());
        // The parent org and copyfrom of every selected org are fetched in one query. The
        // send-back check and the storage-org mapping use them.
        DynamicObjectCollection orgDys = QueryServiceHelper.query("bcm_entitymembertree", "id,parent.id,copyfrom", new QFilter[]{new QFilter("id", "in", orgIds)});
        Map<Long, DynamicObject> orgId2Dys = orgDys.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v));

        // The storage org is copyfrom when it is set, else the org itself. For example, id 100
        // with copyfrom 0 gives 100, and id 101 with copyfrom 100 also gives 100.
        Set<Long> storageOrgIds = orgDys.stream().map(k -> k.getLong("copyfrom") == 0 ? k.getLong("id") : k.getLong("copyfrom")).collect(Collectors.toSet());

        //已开始执行的数据
        DynamicObjectCollection excutingRds = ReportServiceHelper.getExcutingRecords(tmpIds, this.getModelId(), sceneObj.getLong("id"), yearObj.getLong("id"), period.getLong("id"), storageOrgIds);
        // The key is the org id text followed directly by the template id text, with no separator,
        // and readers must build it the same way. toMap throws IllegalStateException if two
        // executing records give the same key.
        Map<String, DynamicObject> excuting2Dys = excutingRds.stream().collect(Collectors.toMap(k -> k.getString("org") + k.getString("template.id"), v -> v));


        //报表组织 -> 存储组织
        Map<Long, Long> org2_sorgs = orgDys.stream().collect(Collectors.toMap(k->k.getLong("id"), v -> v.getLong("copyfrom") == 0 ? v.getLong("id") : v.getLong("copyfrom")));


        //提交使用
        ThreadCache.put("ReportServiceHelper.verifySubmitStatusAboutLedger",  id2Tmps);

        //退回校验使用
        ThreadCache.put("ReportListPlugin.verifyBackStatus",  orgId2Dys);

        //是否开始执行校验
        ThreadCache.put("ReportListPlugin.checkIsExcute", excuting2Dys);
        ThreadCache.put("ReportListPlugin.checkIsExcute_org2_sorgs", org2_sorgs);
    }


    //完成 取消 退回 提交 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifyCompleteStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt, String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName, CheckResultenum result, List<String> CheckErrorTemplateName, AtomicBoolean flag, List<DynamicObject> NotSaveTemplate, List<String> WrongStatusTemplateName,String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        Map<String,Object> temp = ReportServiceHelper.getMap(template);
        String message = null;
        if (isDoCt) {
            // The isContinue passed in is replaced here. A cycle table already in COMPLETE or
            // COMMIT stops this report and records the table name and message.
            isContinue = !ReportStatusEnum.COMPLETE.status().equals(ctReportStatus) && !ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if(!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message,opName);
            }

        }
        if(isContinue) {
            if (result == CheckResultenum.FAIL) {
                CheckErrorTemplateName.add(template.getString("template.name"));
                flag.set(true);
            } else {
                message = ReportServiceHelper.verifyCompeteStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, isContinue, cycleTableName);
                if (message != null) {
                    dealOperationResult(operationResult, message,opName);
                } else {
                    // Only WEAVING or BACK reports count as succeeded. UNWEAVE (not saved) reports
                    // are collected so that mergeOperationResult does not let them block the cycle
                    // table, and any other status is treated as wrong.
                    if (ReportStatusEnum.WEAVING.status().equals(status) || ReportStatusEnum.BACK.status().equals(status)) {
                        successIds.add(reportid);
                        operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                    } else {
                        if (ReportStatusEnum.UNWEAVE.status().equals(status)) {
                            NotSaveTemplate.add(template);
                        } else {
                            WrongStatusTemplateName.add(template.getString("template.name"));
                            // This overwrites the shared flag, so the last report handled decides
                            // its value. It stays false only for a COMPLETE or COMMIT report
                            // inside a cycle-table operation, and only those ids go to
                            // successIdsForCt.
                            flag.set(!ReportStatusEnum.COMPLETE.status().equals(status) && !ReportStatusEnum.COMMIT.status().equals(status) || !isDoCt);
                            if (!flag.get()) {
                                successIdsForCt.add(reportid);
                            }
                        }
                    }
                }
            }
        }
    }

    //取消 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifyCancelStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName,String opName) {
        // For a cycle-table operation only the wrong-status table name is recorded. No service
        // check runs and no success id is added here.
        if(isDoCt){
            //对数据权限校验结果进行统计
            if (!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
            }
        }else{
            DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
            DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
            DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
            // The property name is resolved per template through getDTProperty, so the same code
            // works for whichever entity layout the row comes from.
            long entityId =  template.getLong(this.getDTProperty("bcm_reportlistentity", "entity.id",template)); //必然有entity字段
            long modelId = this.getModelId();
            DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, entityId, template.getString(this.getDTProperty("bcm_reportlistentity","currency.number",template)));
            Map<String,Object> temp = ReportServiceHelper.getMap(template);
            //对数据权限校验结果进行统计
            if (!isContinue) {
                String message = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message,opName);
            } else {
                String warningInfo = ReportServiceHelper.verifyCancelStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo,opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    //完成 取消 退回 提交 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifyBackStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, String ctReportStatus, boolean isDoCt, String cycleTableName, Set<String> wrongStatusCycleTableName, Set<String> failCtList,String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        long modelId = this.getModelId();
        long eneityId = template.getLong("entity.id");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(modelId, eneityId, template.getString("currency.number"));
        // When the batch map from initBatchOperationData is present, the entity must be in it, or
        // dy is null and the getLong below throws. Without the batch map, each entity is loaded
        // once and cached under its id text for the rest of the thread.
        Object orgId2Dys = ThreadCache.get("ReportListPlugin.verifyBackStatus");
        DynamicObject dy = orgId2Dys == null ?  ThreadCache.get((eneityId + ""), () -> {
            return BusinessDataServiceHelper.loadSingle(eneityId, "bcm_entitymembertree");})
                : ((Map<Long, DynamicObject>)orgId2Dys).get(eneityId);

        long pid = dy.getLong("parent.id");

        long dimensionId = queryDimensionId(modelId, DimTypesEnum.ENTITY.getNumber());
        // The CM021 syncrptcommit parameter is read once per model per thread. When it is on, the
        // permission check includes the parent org; otherwise 0L is passed instead of a parent.
        boolean boolFiledParam = ThreadCache.get("CM021_P1_" + modelId,
                 () ->  {return ConfigServiceHelper.getBoolParam(modelId, ConfigEnum.CM021.getNumber(),"syncrptcommit");});
        if(boolFiledParam){
            MemberPermHelper.checkEntityMemberPerm(pid, eneityId, modelId, dimensionId);
        }else{
            MemberPermHelper.checkEntityMemberPerm(0L, eneityId, modelId, dimensionId);
        }


        if (isDoCt) {
            // A cycle table can only be sent back from COMMIT. Other statuses put its name in both
            // wrongStatusCycleTableName and failCtList.
            isContinue = ReportStatusEnum.COMMIT.status().equals(ctReportStatus);
            if(!isContinue) {
                wrongStatusCycleTableName.add(cycleTableName);
                failCtList.add(cycleTableName);
            }

        }  else {
            Map<String,Object> temp = ReportServiceHelper.getMap(template);
            //对数据权限校验结果进行统计
            if (!isContinue) {
                //此处不记录套表信息
                String message = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                dealOperationResult(operationResult, message,opName);
            } else {
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifyBackStatus(temp, status, modelId, getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo,opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }
    }

    //完成 取消 退回 提交 基本逻辑过程都一致 ，只要一个方法封装。
    private void verifySubmitStatus(BCMOperationResult operationResult, DynamicObject template, String status, List<Object> successIds, Long reportid, boolean isContinue, boolean isDoCt, String cycleTableName, List<Object> successIdsForCt, Set<String> wrongStatusCycleTableName,String opName) {
        DynamicObject scenarioDy = (DynamicObject) this.getModel().getValue("scenario");
        DynamicObject yearDy = (DynamicObject) this.getModel().getValue("year");
        DynamicObject periodDy = (DynamicObject) this.getModel().getValue("period");
        DynamicObject currencyDy = OrgCurrencyServiceHelper.getOrgDefaultCurrency(this.getModelId(), template.getLong("entity.id"), template.getString("currency.number"));
        Map<String,Object> temp = ReportServiceHelper.getMap(template);
        if(isContinue) {
            // Only reports in COMPLETE status can be submitted.
            if (!ReportStatusEnum.COMPLETE.status().equals(status)) {
                // A COMMIT report in a cycle-table operation is still reported as not submittable,
                // but its id is kept for the cycle-table result.
                if (ReportStatusEnum.COMMIT.status().equals(status) && isDoCt) {
                    successIdsForCt.add(reportid);
                }

                dealOperationResult(operationResult, String.format(ResManager.loadKDString("%s:只可上报编制完成状态的报表。","ReportListPlugin_114","fi-bcm-formplugin",new Object[0]), template.getString("template.name")),opName);
            } else {
                this.buildUserTaskParams(true);
                String warningInfo = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(), this.getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, this.getModel().getValue("cslscheme"), isContinue, cycleTableName);
                if (warningInfo != null) {
                    dealOperationResult(operationResult, warningInfo,opName);
                } else {
                    successIds.add(reportid);
                    operationResult.putSuccessMsgMap(String.valueOf(reportid), getSuccessMsgFromTemplate(template));
                }
            }
        }else{
            wrongStatusCycleTableName.add(cycleTableName);
            String message = ReportServiceHelper.verifySubmitStatus(temp, status, this.getModelId(), this.getModelNum(), scenarioDy, yearDy, periodDy, currencyDy, this.getModel().getValue("cslscheme"), isContinue, cycleTableName);
            dealOperationResult(operationResult, message,opName);
        }
    }

    private String getSuccessMsgFromTemplate(DynamicObject template) {
        BigDecimal versionnumber = template.getBigDecimal("template.versionnumber");
        // A missing version shows as V1.0. Otherwise one decimal is kept with half-up rounding, so
        // 2 gives V2.0 and 1.25 gives V1.3. The default locale sets the decimal separator.
        String version = versionnumber == null ?"V1.0" : String.format("V%.1f",versionnumber);
        return template.getString("entity.name") + " " + template.getString("template.name") + " "+version;
    }


    /**
     * 合并套表操作与报表操作结果
     * @param orgCtCheckTemplateResult 重写操作结果的校验时，需更新失败对象的列表
     * @param temNameMap 记录各个报表模板名称
     * @param allCtNameMap 记录各个套表名称
     * @param NotSaveTemplate 未保存的报表不阻止套表的退回、提交、完成状态的改变
     */
    private void mergeOperationResult(Map<Pair<Long, Long>, Set<Long>> pairMap, Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtCheckTemplateResult, OperationResult operationResult, Map<Long, String> temNameMap, Map<Long, String> allCtNameMap, List<DynamicObject> NotSaveTemplate,  Map<Pair<Object, Object>, Pair<List<Long>, List<Long>>> orgCtTemplateResult, Set<String> wrongStatusCycleTableName, Set<String> failCtList) {
        // This does nothing unless the list is in cycle-table view with cycle-table status shown.
        if(this.isCycleTablesView() && this.isShowCTStatus()){
            // This groups the ids of unsaved templates by org id, so each cycle table can skip its
            // own unsaved reports.
            Map<Long,List<Long>> notSaveTemplateMap = new HashMap<>(16);
            if (!NotSaveTemplate.isEmpty()) {
                //每个组织下套表所拥有的报表模板
                NotSaveTemplate.forEach(dynamicObject -> {
                    long entityId = dynamicObject.getLong("entity.id");
                    if(!notSaveTemplateMap.containsKey(entityId)){
                        notSaveTemplateMap.put(entityId,new ArrayList<>(16));
                    }
                    List<Long> list = notSaveTemplateMap.get(entityId);
                    long templateId = dynamicObject.getLong("template.id");
                    list.add(templateId);
                });
            }
            //报表操作结果
            orgCtTemplateResult.entrySet().forEach(entry ->{
                Pair<Object, Object> key = entry.getKey();
                //去除所有组织中套表不存在的下属报表组织
                if(pairMap.containsKey(key)){
                    Long orgId = (Long) key.p1;
                    List<Long> notSaveTemplates = new ArrayList<>(16);
                    if(notSaveTemplateMap.containsKey(orgId)){
                        notSaveTemplates = notSaveTemplateMap.get(orgId);
                    }
                    Set<Long> templates = pairMap.get(key);
                    Pair<List<Long>, List<Long>> pair = entry.getValue();
                    //每个组织套表,成功操作、失败操作的ID
                    List<Long> successIds = pair.p1;
                    List<Long> errorIds =  pair.p2;
                    List<Long> finalErrorIds = errorIds;
                    StringBuffer errTemplateName = new StringBuffer();
                    List<Long> finalNotSaveTemplates = notSaveTemplates;
                    Pair<List<Long>, List<Long>> finalPair = pair;
                    //报表校验结果
                    Pair<List<Long>, List<Long>> pair1 = orgCtCheckTemplateResult.get(key);
                    //遍历整个套表包含的所有报表的ID
                    templates.forEach(id ->{
                        //该套表中报表既不是未保存也不是成功操作时的ID
                        if(!successIds.contains(id) && !finalErrorIds.contains(id) && !finalNotSaveTemplates.contains(id)){
                            String name = "";
                            if(temNameMap.containsKey(id)){
                                //报表名称
                                name = temNameMap.get(id);
                            }
                            // Each name is followed by a comma, including the last one. An id with
                            // no known name adds an empty entry.
                            errTemplateName.append(name).append(",");
                            //更新校验失败操作的报表ID
                            if(pair1 != null){
                                pair1.p2.add(id);
                            }
                        }
                    });
                    //更新校验失败操作的套表下报表ID
                    orgCtCheckTemplateResult.put(key,pair1);
                    //存在管理范围外的操作
                    if(errTemplateName.length() != 0){
                        String errCtName = "";
                        //套表名
                        if(allCtNameMap.containsKey(key.p2)){
                            errCtName = allCtNameMap.get(key.p2);
                        }
                        // No permission error is added for a cycle table already reported with a
                        // wrong status. After the error is added, the name is taken out of
                        // failCtList.
                        if (!wrongStatusCycleTableName.contains(errCtName)){
                            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                            operateErrorInfo.setMessage(String.format(ResManager.loadKDString("“%1$s”套表下存在您无编辑权限的报表“%2$s”，套表操作失败。","ReportListPlugin_107","fi-bcm-formplugin",new Object[0]), errCtName, errTemplateName));
                            operateErrorInfo.setErrorLevel(ErrorLevel.Error.name());
                            operationResult.addErrorInfo(operateErrorInfo);
                            failCtList.remove(errCtName);
                        }
                    }
                    //更新套表下的报表操作成功ID、失败ID
                    errorIds = templates.stream().filter(id -> !successIds.contains(id)).collect(Collectors.toList());
                    pair = Pair.onePair(successIds,errorIds);
                }
            });
        }

    }



}
