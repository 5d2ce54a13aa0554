/*
 * Runs scheduled auto-entry creation. It reads a JSON setting map, resolves the actual year and
 * period, and builds service parameters, including flags derived from the comma-separated mergeset
 * codes. Unless the period's staged scheme is archived, it calls the remote AdjustMsService
 * createAutoAdjust. Results go into warningMsg, and the returned flag is always true.
 */
package kd.fi.bcm.task.adjust;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.fi.bcm.business.dimension.datalock.LockScopeServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class RptCreateAutoEntryOperator extends AbstractScheduleOperator {
    /**
     * A set, so duplicates collapse; it is never cleared, so messages from earlier calls on the
     * same instance stay.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // Unlike the continue-entry setting, this one is plain JSON rather than Base64.
        Map<String, String> paramSetting = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
        Long modelId = planParam.getModelId();
        Long yearId = LongUtil.toLong(paramSetting.get("year"));
        Long periodId = LongUtil.toLong(paramSetting.get("period"));
        Long scenarioId = LongUtil.toLong(paramSetting.get("scenario"));
        Long orgId = LongUtil.toLong(paramSetting.get("entity"));
        // effectiverange is converted to an Integer and passed to the service as scope.
        int effectiveRange = ObjectConverter.convert(paramSetting.get("effectiverange"), Integer.class, false);
        // mergeset is a comma-separated list of codes that drives the boolean flags below.
        List<String> mergeSet = Arrays.asList(paramSetting.get("mergeset").split(","));
        // commonpapers and investedtemplates hold Base64-serialized id sets; an absent entry
        // becomes an empty set.
        Set<Long> commonPaperIds = paramSetting.get("commonpapers") == null ? new HashSet<>(16) : SerializationUtils.deSerializeFromBase64(paramSetting.get("commonpapers"));
        Set<Long> investedTemplateIds = paramSetting.get("investedtemplates") == null ? new HashSet<>(16) : SerializationUtils.deSerializeFromBase64(paramSetting.get("investedtemplates"));
        String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();
        // The scenario number is needed to work out the real year and period for the plan, which
        // replace the configured ones.
        Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
        yearId = yearAndPeriod.p1;
        periodId = yearAndPeriod.p2;
        Map<String, Object> parameters = new HashMap<>(16);
        parameters.put("model", modelId);
        parameters.put("scenario", scenarioId);
        parameters.put("year", yearId);
        parameters.put("period", periodId);
        parameters.put("org", orgId);
        parameters.put("commonpapers", commonPaperIds);
        parameters.put("investedtemplates", investedTemplateIds);
        parameters.put("scope", effectiveRange);
        // Each flag is true when mergeset contains the matching code; common papers use the
        // literal code "4" instead of an enum mapping, so a mergeset of "4" sets
        // isCommonPaperSelected.
        parameters.put("isCreateAdjust", mergeSet.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
        parameters.put("isCreateElim", mergeSet.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
        parameters.put("isCommonPaperSelected", mergeSet.contains("4"));
        parameters.put("isInvestTempSelected", mergeSet.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));
        parameters.put("isInvSheetPaperSelected", mergeSet.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));
        // 当期期间分阶段方案已归档时，拦截提示，不进行该操作
        IDNumberTreeNode sceneNode = MemberReader.findScenaMemberById(modelId, scenarioId);
        IDNumberTreeNode fyNode = MemberReader.findFyMemberById(modelId, yearId);
        IDNumberTreeNode periodNode = MemberReader.findPeriodMemberById(modelId, periodId);
        if(LockScopeServiceHelper.isExistArchiving(modelId,sceneNode.getNumber(),fyNode.getNumber(),periodNode.getNumber())){
            getWarningMsg().add(ResManager.loadKDString("当前操作失败，因为当期期间分阶段方案已归档。", "ReportAdjustShareFromPlugin_13", "fi-bcm-formplugin"));
            return Pair.onePair(true, getWarningMsg());
        }
        Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "createAutoAdjust", new Object[]{parameters});
        // A missing successCount counts as 0, while billCount has no default.
        int successCount = (int) Optional.ofNullable(res.get("successCount")).map(Integer.class::cast).orElseGet(() -> 0);
        int billCount = (int) res.get("billCount");
        // Success needs at least one bill and every bill succeeding; 0 of 0 or 2 of 3 fall through
        // to the error branch.
        if (billCount != 0 && successCount == billCount){
            getWarningMsg().add(ResManager.loadKDString("生成自动分录完成。", "RptCreateAutoAdjust_1", "fi-bcm-formplugin"));
        }else {
            String errorMsg;
            // The service class name and the error marker are removed from errorMsg; when it is
            // absent, nothing is added.
            if ((errorMsg = (String) res.get("errorMsg")) != null) {
                getWarningMsg().add(errorMsg.replace("kd.fi.bcm.service.AdjustMsServiceImpl","").replace("/**ERROR**/",""));
            }
        }
        return Pair.onePair(true, getWarningMsg());
    }
}
