/*
 * Runs a scheduled shareholding recalculation from a JSON parameter map. It reads the scenario,
 * year, period, organization and control flags, then derives the year and period to execute. It
 * builds and filters the organization set, checks the request with InvCalculateShareRelaService,
 * runs the calculation and saves an operation log. Messages go into a set held by the instance and
 * are returned with a success flag in a Pair.
 */
package kd.fi.bcm.task.invest;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.invstructuretable.InvDynamicStockService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.invest.relation.InvRelationLogService;
import kd.fi.bcm.business.invest.shareholder.InvCalculateShareRelaService;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class ShareHoldingCalcOperator extends AbstractScheduleOperator {
    protected static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
    /**
     * Instance field rather than a local, so messages from an earlier doOperation call on the same
     * instance stay in the set and are returned again.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return this.warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // 1.获取参数
        if(StringUtils.isNotEmpty(planParam.getParamSetting())) {
            Map<String, String> dimMap = SerializationUtils.fromJsonString(planParam.getParamSetting(), Map.class);
            Long modelId = planParam.getModelId();
            Long yearId = LongUtil.toLong(dimMap.get("year"));
            Long periodId = LongUtil.toLong(dimMap.get("period"));
            Long scenarioId = LongUtil.toLong(dimMap.get("scenario"));
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();

            OperatorHelper.checkPermission(planParam.getModelId(), "bcm_invrelation_search", "4715a0df000000ac", planParam.getExecutor());
            // 控制参数
            boolean isCalcDynamicStock = Boolean.parseBoolean(dimMap.get("dynamicstock"));
            boolean isCalcStaticStock = Boolean.parseBoolean(dimMap.get("staticstock"));
            // Integer.parseInt throws NumberFormatException when the key is missing or not
            // numeric, so both caltype and calrange must be present.
            int calcType = Integer.parseInt(dimMap.get("caltype"));
            int calcRange = Integer.parseInt(dimMap.get("calrange"));
            // Having neither stock type selected is reported as a warning with a true result, not
            // as a failure.
            if(!isCalcDynamicStock && !isCalcStaticStock) {
                getWarningMsg().add(ResManager.loadKDString("\u672a\u9009\u62e9\u91cd\u9009\u7684\u80a1\u6bd4\u7c7b\u578b\u3002",
                        "ShareHoldingCalcOprator_1", FI_BCM_FORMPLUGIN));
                return Pair.onePair(true, this.getWarningMsg());
            }
            // 计算实际执行的年和期间
            Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            yearId = yearAndPeriod.p1;
            periodId = yearAndPeriod.p2;
            // orgIds
            Long orgId = LongUtil.toLong(dimMap.get("mergeentity"));
            IDNumberTreeNode orgNode = MemberReader.findEntityMemberById(MemberReader.findModelNumberById(modelId), orgId);
            if (IDNumberTreeNode.NotFoundTreeNode == orgNode) {
                throw new KDBizException(ResManager.loadKDString("\u7ec4\u7ec7\u6210\u5458\u4e0d\u5b58\u5728", "IntelligentSchedulePlan_6", "fi-bcm-business", new Object[0]));
            }
            Set<Long> orgSet;
            // For the include-sub range, this collects non-leaf members whose long number starts
            // with the selected node's long number plus "!", then adds the selected org. For
            // example, node "A!B" matches "A!B!C" but not "A!BC".
            if(calcRange == InvDynamicStockService.CalcRangeEnum.includeSub.getCode()){
                QFBuilder orgQf = new QFBuilder("model", "=", modelId);
                orgQf.add("isleaf", "=", "0");// 非叶子节点
                orgQf.add("longnumber", "like", orgNode.getLongNumber() + "!%");
                orgSet = QueryServiceHelper.queryPrimaryKeys("bcm_entitymembertree", orgQf.toArray(), null, -1).stream().map(LongUtil::toLong).collect(Collectors.toSet());
                orgSet.add(orgId);
            } else {
                orgSet = Sets.newHashSet(orgId);
            }
            // Permission handling and the period-open step run on the collected set before the
            // effectiveness filter, which then replaces orgSet with its result.
            OperatorHelper.dealNoPermOrg(modelId, orgSet);
            InvRelationSearchService.dealPeriodOpen(modelId, orgSet, scenarioId, yearId, periodId);
            // 过滤有效组织
            Pair<Set<Long>, String> effectiveEntity = OperatorHelper.getEffectiveEntityWithMsg(modelId, scenarioId, yearId, periodId, orgSet);
            orgSet = effectiveEntity.p1;
            // A non-null message from the filter is kept as a warning even when some organizations
            // remain.
            if (effectiveEntity.p2 != null) {
                getWarningMsg().add(effectiveEntity.p2);
            }
            // If no organization survives the filters, the method returns false and skips the
            // check and calculation.
            if (orgSet.isEmpty()) {
                getWarningMsg().add(ResManager.loadKDString("\u65e0\u53ef\u6267\u884c\u7ec4\u7ec7\uff0c\u8bf7\u68c0\u67e5\u6267\u884c\u4eba\u7684\u6743\u9650\u6216\u7ec4\u7ec7\u7684\u6709\u6548\u6027\u3002", "IntelligentSchedulePlan_16", FI_BCM_FORMPLUGIN));
                return Pair.onePair(false, this.getWarningMsg());
            }
            // 正常流程
            InvRelationSearchConfig config = new InvRelationSearchConfig(modelId, scenarioId, yearId, periodId, orgId);

            InvCalculateShareRelaService reCalService = new InvCalculateShareRelaService(config, isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, orgSet);
            // All check messages are joined with newlines into one exception, so nothing is
            // calculated when any check fails.
            List<String> checkRs = reCalService.doCheck();
            if(!checkRs.isEmpty()){
                throw new KDBizException(String.join("\n", checkRs));
            }

            List<String> calculateRs = reCalService.doCalculate();
            // 保存操作日志
            InvRelationLogContext logContext = new InvRelationLogContext(modelId, scenarioId, yearId, periodId, MemberReader.findEntityMemberById(modelId, orgId).getBaseTreeNode().getId());
            InvRelationLogService invRelationLogService = InvRelationLogService.logWithoutStaticChange(logContext);
            invRelationLogService.logReCalculate(isCalcStaticStock, isCalcDynamicStock, calcType, calcRange, reCalService.isSupportRuleExc());
            invRelationLogService.saveLogs(InvRelationLogService.OperationEnum.DISPATCH_CALCULATE);


            // Result messages from the calculation are joined with spaces into a single warning
            // entry.
            getWarningMsg().add(String.join(" ", calculateRs));
        }
        return Pair.onePair(true, getWarningMsg());
    }
}
