/*
 * Runs currency conversion for a consolidation report as a scheduled task. It deserializes an
 * ExecuteContext from the task parameters and reports a result map through feedbackCustomdata. For
 * a single-org scope it either runs only the IRpt and RAdj business rules, or runs the
 * extension-dimension model conversion followed by the standard conversion service. For a
 * multi-org scope it gathers the start org and its children or all descendants, keeps those with
 * write permission that pass the merge-structure filter, and makes three passes: extension
 * conversion for non-leaf orgs, then for leaf orgs, then standard conversion for every org. The
 * one ExecuteContext is mutated for each org, so its org and conversion path must be set before
 * every service call.
 */
package kd.fi.bcm.formplugin.report.merge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.allinone.service.BizRuleExecuteService;
import kd.fi.bcm.business.convert.util.ConvertServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.serviceHelper.ExtConvertServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.convert.ConvertOrgScopeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

public class ReportConvertTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ReportConvertTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        OperationContext context = OperationContext.get();
        if (context != null){
            // The form id is only set when the thread has an operation context; a task started
            // without one goes on without it.
            context.setFormId("bcm_report_list");
        }
        String executeContextStr = (String) params.get("executeContext");
        // onlyExecRules may be absent; the Boolean.TRUE.equals check below treats null as false,
        // so the conversion branch runs in that case.
        Boolean isOnlyExecRules = (Boolean) params.get("onlyExecRules");
        //反序列化执行上下文
        ExecuteContext ctx = (ExecuteContext) ObjectSerialUtil.deSerializedBytes(executeContextStr);

        log.info("RealTimeCVTParam:" + ctx.toString());
        String cvtScope = ctx.getCvtScope();
        long modelId = (Long) ctx.getModel().id;
        long orgId = (Long) ctx.getOrg().id;
        long sceneId = (Long) ctx.getScenario().id;
        String yearNumber = ctx.getFy().number;
        long periodId = (Long) ctx.getPeriod().id;
        List<Pair<Long, String>> cvtPaths = ctx.getNowPaths();
        // The conversion path holds the source currency at index 0 and the target at index 1, and
        // p2 of the target pair is the currency number compared with each org's currency below; a
        // path with fewer than two entries fails here.
        Pair<Long, String> targetCurrencyPair = cvtPaths.get(1);
        String targetCurrency = targetCurrencyPair.p2;
        IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(modelId, orgId);
        OlapTraceServiceHelper.setTraceOpInfo(String.format(ResManager.loadKDString("组织%s折算", "ReportConvertTask_11", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber()));
        StringBuilder error = new StringBuilder();
        boolean success = Boolean.TRUE;
        // Chooses between converting only the context org and converting a set of orgs under it,
        // based on the scope string carried in the context.
        boolean singleOrgConvert = ConvertServiceHelper.isSingleOrgConvert(cvtScope);
        if (singleOrgConvert) {
            try {
                if (this.isStop()) {
                    this.stop();
                }
                if(Boolean.TRUE.equals(isOnlyExecRules)){
                    String desc = String.format(ResManager.loadKDString("组织“ %s”" + " 开始执行规则。", "ReportConvertTask_1", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
                    feedbackProgress(0,desc,null);
                    BizRuleExecuteService service = new BizRuleExecuteService(ctx);
                    // Rules run for the IRpt and RAdj groups against the target currency number;
                    // no conversion service is called in this mode, and only an exception from
                    // this call marks the task as failed.
                    service.executeRule(Arrays.asList("IRpt","RAdj"),ctx.getNowPaths().get(1).p2);
                } else {
                    //扩展维度自动跑
                    String desc = String.format(ResManager.loadKDString("组织“ %s ”正在执行拓展维数据模型折算。", "ReportConvertTask_3", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
                    feedbackProgress(50, desc, null);
                    // Extension models are converted first, with true as the second argument where
                    // the multi-org passes use false; a failed ResultBox appends its message and
                    // clears success, but the standard conversion still runs.
                    ResultBox result = ExtConvertServiceHelper.convertExtModels(ctx, true);
                    if (result.isNotSuccess()) {
                        error.append(result.getMessageText()).append("\n");
                        success = Boolean.FALSE;
                    }
                    desc = String.format(ResManager.loadKDString("组织 “%s ”" + "开始执行标准折算。", "ReportConvertTask_2", "fi-bcm-formplugin", new Object[0]), orgNode.getNumber());
                    feedbackProgress(0, desc, null);
                    // The standard conversion receives the context in its string form, and any
                    // non-empty returned message is treated as an error.
                    String errorMsg = MsServiceHelper.invokeMcConvertService(ctx.toString());
                    if (!StringUtils.isEmpty(errorMsg)) {
                        error.append(errorMsg).append("\n");
                        success = Boolean.FALSE;
                    }
                }
            } catch (Exception e) {
                // An exception ends the single-org work at that step, and its message joins the
                // error text returned as msg.
                log.error(e);
                error.append(e.getMessage()).append("\n");
                success = Boolean.FALSE;
            }
        } else {
            List<IDNumberTreeNode> allCvtOrg = new ArrayList<>(16);
            // DIRECT_SUB_ORG limits the set to immediate children, while any other scope takes
            // every descendant; the start org is appended last, so each pass handles it after the
            // orgs below it.
            if (ConvertOrgScopeEnum.DIRECT_SUB_ORG.getScope().equals(cvtScope)) {
                allCvtOrg.addAll(orgNode.getChildren());
            } else {
                allCvtOrg.addAll(orgNode.getAllChildren());
            }
            allCvtOrg.add(orgNode);
            List<Long> allOrgIds = allCvtOrg.stream().map(IDNumberTreeNode::getId).collect(Collectors.toList());
            // Keeps only orgs with write permission, then narrows them to those in the merge
            // structure for this scenario, year and period; effectOrgIds is the set that every
            // pass checks.
            DynamicObjectCollection orgList = OrgServiceHelper.getOrgListByPremOnWrite(modelId, allOrgIds);
            if (!orgList.isEmpty()) {
                FilterOrgStructParam filterOrgStructParam = new FilterOrgStructParam(modelId, sceneId, yearNumber, periodId);
                EntityVersioningUtil.filterOrgsByMergeStruct(filterOrgStructParam, orgList);
                Set<Long> effectOrgIds = orgList.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
                feedbackProgress(30, ResManager.loadKDString("正在进行合并组织不参与合并拓展维数据模型折算。", "ReportConvertTask_6", "fi-bcm-formplugin", new Object[0]), null);
                // First pass: non-leaf orgs whose currency differs from the target get
                // extension-model conversion, and orgs already in the target currency are skipped
                // without a message.
                for (IDNumberTreeNode treeNode : allCvtOrg) {
                    if (effectOrgIds.contains(treeNode.getId())) {
                        if (!treeNode.isLeaf()) {
                            if (!targetCurrency.equals(treeNode.getCurrency())) {
                                SimpleItem cvtOrg = SimpleItem.newOne(treeNode.getId(), treeNode.getNumber());
                                ctx.setOrg(cvtOrg);
                                // The org's own currency number is looked up in the model's
                                // currency dimension; when it is not found, the org is skipped and
                                // no error is recorded.
                                IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getCurrency());
                                if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    // A fresh two-entry path of org currency then target currency
                                    // replaces the context path before the call, because the call
                                    // receives ctx with the org just set.
                                    cvtPaths = new ArrayList<>(2);
                                    cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                    cvtPaths.add(targetCurrencyPair);
                                    ctx.setNowPaths(cvtPaths);
                                    // An exception from this call is not caught inside the loop,
                                    // so it leaves execute before the result map is sent.
                                    ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx, false);
                                    if (resultBox.isNotSuccess()) {
                                        error.append(resultBox.getMessageText()).append("\n");
                                        success = Boolean.FALSE;
                                    }
                                }
                            }
                        }
                    }
                }
                feedbackProgress(60, ResManager.loadKDString("正在进行明细组织参与合并拓展维数据模型折算", "ReportConvertTask_10", "fi-bcm-formplugin", new Object[0]), null);
                // Second pass repeats the same conversion for leaf orgs, so every non-leaf org is
                // converted before any leaf org.
                for (IDNumberTreeNode treeNode : allCvtOrg) {
                    if (effectOrgIds.contains(treeNode.getId())) {
                        if (treeNode.isLeaf()) {
                            if (!targetCurrency.equals(treeNode.getCurrency())) {
                                SimpleItem cvtOrg = SimpleItem.newOne(treeNode.getId(), treeNode.getNumber());
                                ctx.setOrg(cvtOrg);
                                IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), treeNode.getCurrency());
                                if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    cvtPaths = new ArrayList<>(2);
                                    cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                    cvtPaths.add(targetCurrencyPair);
                                    ctx.setNowPaths(cvtPaths);
                                    ResultBox resultBox = ExtConvertServiceHelper.convertExtModels(ctx, false);
                                    if (resultBox.isNotSuccess()) {
                                        error.append(resultBox.getMessageText()).append("\n");
                                        success = Boolean.FALSE;
                                    }
                                }
                            }
                        }
                    }
                }
                // Third pass runs the standard conversion for each effective org in list order and
                // checks for a stop request before each one; unlike the first two passes, an
                // exception here is caught per org and the loop goes on.
                int count = allCvtOrg.size();
                for (int i = 0; i < count; i++) {
                    if (this.isStop()) {
                        this.stop();
                    }
                    IDNumberTreeNode currentOrgNode = allCvtOrg.get(i);
                    try {
                        // Maps the loop position into the 60 to 100 range with the integer
                        // division done first: for count 3 and i 1 it is 100/3 = 33, times 0.4 =
                        // 13.2, truncated to 13, giving 73, and i 0 always gives 60.
                        int progress = (int)((100 * i / count) * 0.4) + 60;
                        if (effectOrgIds.contains(currentOrgNode.getId())) {
                            if (!targetCurrency.equals(currentOrgNode.getCurrency())) {
                                String desc = String.format(ResManager.loadKDString("组织 “%s ”开始执行标准折算。", "ReportConvertTask_2", "fi-bcm-formplugin", new Object[0]), currentOrgNode.getNumber());
                                feedbackProgress(progress, desc, null);
                                SimpleItem cvtOrg = SimpleItem.newOne(currentOrgNode.getId(), currentOrgNode.getNumber());
                                ctx.setOrg(cvtOrg);
                                IDNumberTreeNode ecNode = MemberReader.findCurrencyMemberByNum(MemberReader.findModelNumberById(modelId), currentOrgNode.getCurrency());
                                if (ecNode != IDNumberTreeNode.NotFoundTreeNode) {
                                    cvtPaths = new ArrayList<>(2);
                                    cvtPaths.add(Pair.onePair(ecNode.getId(), ecNode.getNumber()));
                                    cvtPaths.add(targetCurrencyPair);
                                    ctx.setNowPaths(cvtPaths);
                                    String errorMsg = MsServiceHelper.invokeMcConvertService(ctx.toString());
                                    if (StringUtils.isNotEmpty(errorMsg)) {
                                        error.append(errorMsg).append("\n");
                                        success = Boolean.FALSE;
                                    }
                                }
                            } else {
                                // Orgs already in the target currency only report a skip message
                                // in this pass.
                                String desc = String.format(ResManager.loadKDString("组织“%s”的默认币和目标币一致，跳过折算。", "ReportConvertTask_4", "fi-bcm-formplugin", new Object[0]), currentOrgNode.getNumber());
                                feedbackProgress(progress, desc, null);
                            }
                        }
                    } catch (Exception e) {
                        log.error(String.format(ResManager.loadKDString("组织 %s 执行标准折算失败", "ReportConvertTask_5", "fi-bcm-formplugin", new Object[0]), currentOrgNode.getNumber()));
                        log.error(e);
                        error.append(e.getMessage()).append("\n");
                        success = Boolean.FALSE;
                    }
                }
            } else {
                // With no writable org in scope, no conversion is attempted and the task fails
                // with this message.
                success = Boolean.FALSE;
                error.append(ResManager.loadKDString("当前执行范围无读写权限的组织，执行失败。", "ReportConvertTask_9", "fi-bcm-formplugin", new Object[0])).append("\n");
            }
        }
        HashMap<String, Object> result = new HashMap<>();
        result.put("success", success);
        result.put("msg", error.toString());
        String orgNumber = "";
        String orgName = "";
        // The result map carries success, the accumulated error text as msg, and the start org's
        // number and name, which stay empty when the org id is -1.
        if(orgNode.getId() != -1){
            orgNumber = orgNode.getNumber();
            orgName = orgNode.getName();
        }
        result.put("orgNumber",orgNumber);
        result.put("orgName",orgName);
        feedbackCustomdata(result);

    }

}
