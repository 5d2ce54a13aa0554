/*
 * Runs one scheduled copy of investment relation data for a single merge organization. doOperation
 * reads the plan's JSON parameter map, resolves scenario, year and period, checks the executor's
 * permission, and filters the organization by permission and validity. It then shifts the period
 * by the configured offsets, packs the source scenario, copy range and module flags into a map,
 * writes a dispatch-copy log, and passes the map to InvestServiceHelper.periodCopy. Warnings
 * gather in the instance's warningMsg set. That set is returned with a flag that is false when no
 * organization is left or when the copy returns any error text.
 */
package kd.fi.bcm.task.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.invest.InvCopyModuleEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class CopyInvestOperator extends AbstractScheduleOperator {
    private static final Log logger = LogFactory.getLog(CopyInvestOperator.class);
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";

    /* warningMsg 用于记录告警信息*/
    private final Set<String> warningMsg =  new HashSet<>(16);


    /**
     * Returns the live set, not a copy, so doOperation and callers share one collection whose
     * entries persist across calls on the same instance.
     */
    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    /**
     * An empty parameter setting skips all work and returns true with whatever warnings the set
     * already holds.
     */
    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // 1,组装参数
        if (!StringUtils.isEmpty(planParam.getParamSetting())) {
            // The setting is the string-to-string JSON map built by
            // CopyInvestParamPlugin.sendConfig, so IDs arrive as strings and go through
            // LongUtil.toLong.
            Map<String, String> dimMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
            Long modelId = planParam.getModelId();
            Long yearId = LongUtil.toLong(dimMap.get("year"));
            Long periodId = LongUtil.toLong(dimMap.get("period"));
            Long scenarioId = LongUtil.toLong(dimMap.get("scenario"));
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();

            // 权限校验
            OperatorHelper.checkPermission(modelId, "bcm_invrelation_search", "4730fc9f000020ae", planParam.getExecutor());


            // 年和期间相关处理
            Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            // calYearAndPeriod may replace the configured year and period, and every later step,
            // including the log context and periodCopy, uses the replaced values.
            yearId = yearAndPeriod.p1;
            periodId = yearAndPeriod.p2;


            Long orgId = LongUtil.toLong(dimMap.get("mergeentity"));
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
            // A missing entity comes back as the shared NotFoundTreeNode sentinel, so it is
            // compared by identity rather than against null.
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                throw new KDBizException(ResManager.loadKDString("组织成员不存在。", "CopyInvestOperator_0", FI_BCM_FORMPLUGIN, new Object[0]));
            }


            // 组织权限处理
            Set<Long> orgSet = Sets.newHashSet(orgId);
            OperatorHelper.dealNoPermOrg(modelId, orgSet);
            // The filtered set replaces orgSet, and a non-null message about excluded
            // organizations is kept as a warning even if the run goes on.
            Pair<Set<Long>, String> effectiveEntity = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
            orgSet = effectiveEntity.p1;
            if (effectiveEntity.p2 != null) {
                getWarningMsg().add(effectiveEntity.p2);
            }
            // With no organization left, the run fails here, before any offset is computed, any
            // log is written or any copy is made.
            if (orgSet.isEmpty()) {
                getWarningMsg().add(ResManager.loadKDString("无可执行组织，请检查执行人的权限或组织的有效性。", "IntelligentSchedulePlan_16", FI_BCM_FORMPLUGIN, new Object[0]));
                return Pair.onePair(false, getWarningMsg());
            }

            // 计算开始年期间
            Tuple<Long, Long> newPeriod = PeriodUtils.getPeriodByOffset(modelId, planParam.getScenarioMemberEnum(), yearId, periodId, Integer.parseInt(dimMap.get("yearoffset")), Integer.parseInt(dimMap.get("periodoffset")));
            // The start period is the resolved year and period moved by yearoffset and
            // periodoffset, both of which must parse as integers or parseInt throws; a zero in
            // either part means the shifted year or period does not exist.
            if (newPeriod.item1 == 0 || newPeriod.item2 == 0) {
                throw new KDBizException(ResManager.loadKDString("财年或期间不存在。", "Operator_0", FI_BCM_FORMPLUGIN, new Object[0]));
            }
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("yearId", newPeriod.item1);
            returnData.put("periodId", newPeriod.item2);
            Long srcSceneId = LongUtil.toLong(dimMap.get("srcscenario"));
            // A zero source scenario falls back to the plan's own scenario.
            if (srcSceneId == 0) {
                srcSceneId = planParam.getScenarioId();
            }
            returnData.put("sceneId", srcSceneId);
            returnData.put("copyway", dimMap.get("effectiverange"));
            // mergeset must be present because split is called on it directly; each flag below
            // depends only on whether its module's mapping string appears in the list, not on its
            // position.
            List<String> mergeset = Arrays.asList(dimMap.get("mergeset").split(","));
            returnData.put("mergenode", mergeset.contains(InvCopyModuleEnum.MERGE_NODE.getMappingStr()));
            returnData.put("mergestruct", mergeset.contains(InvCopyModuleEnum.MERGE_STRUCT.getMappingStr()));
            returnData.put("investref", mergeset.contains(InvCopyModuleEnum.INVEST_REF.getMappingStr()));

            returnData.put("dynamictype", mergeset.contains(InvCopyModuleEnum.DYNAMICTYPE_REF.getMappingStr()));
            returnData.put("copyallstruct", mergeset.contains(InvCopyModuleEnum.COPY_ALL_STRUCT.getMappingStr()));

            // The copy service receives the entity member row loaded from cache by the configured
            // orgId.
            DynamicObject orgDy = BusinessDataServiceHelper.loadSingleFromCache(orgId, "bcm_entitymembertree");

            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId, orgNode.getBaseTreeNode().getId());
            // The copy request is logged before periodCopy runs, so the log exists even when the
            // copy later reports errors.
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logCopy(returnData);
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_COPY);

            logger.info("call periodCopy params is:" + JSONObject.toJSONString(returnData) + ":" + orgDy.getLong("id") + ":" + modelId + ":" + scenarioId + ":" + yearId + ":" + periodId);
            // 复制逻辑
            kd.fi.bcm.common.Tuple<String, String, String> tuple = InvestServiceHelper.periodCopy(returnData, orgDy, modelId, scenarioId, yearId, periodId);
            logger.info("call periodCopy res is:" + JSONObject.toJSONString(tuple));
            // periodCopy returns an exception message, a header and a detail text, and a non-blank
            // header or exception message counts as failure.
            String exMsg = tuple.p1;
            String header = tuple.p2;
            String detail = tuple.p3;
            //有错误则反馈到任务活动历史中，否则提示info
            if (!kd.bos.dataentity.utils.StringUtils.isBlank(header) || !kd.bos.dataentity.utils.StringUtils.isBlank(exMsg)) {
                //如果header为空但是exMsg有值，则直接返回
                if (kd.bos.dataentity.utils.StringUtils.isBlank(header) && !kd.bos.dataentity.utils.StringUtils.isBlank(exMsg)) {
                    // Example: header blank and exMsg "E" gives just "E" as the warning, and
                    // detail is ignored.
                    getWarningMsg().add(exMsg);
                    return Pair.onePair(false, getWarningMsg());
                } else {
                    // With a header present, detail "D" and exMsg "E" join as "D\nE"; without an
                    // exception message, detail is reported alone.
                    if (!kd.bos.dataentity.utils.StringUtils.isBlank(exMsg)) {
                        StringJoiner sj = new StringJoiner("\n");
                        sj.add(detail).add(exMsg);
                        detail = sj.toString();
                    }
                    getWarningMsg().add(detail);
                    return Pair.onePair(false, getWarningMsg());
                }
            } else {
                // Only when both header and exception message are blank is the run a success, and
                // it carries a confirmation message.
                getWarningMsg().add(ResManager.loadKDString("复制成功。", "CopyInvestOperator_1", FI_BCM_FORMPLUGIN, new Object[0]));
            }
        }

        return Pair.onePair(true, getWarningMsg());
    }


}
