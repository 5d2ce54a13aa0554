/*
 * Runs a scheduled continue-entry job. It decodes the Base64 setting map produced by
 * ContinueEntryParamPlugin and resolves the actual year and period through OperatorHelper using
 * the scenario number. It then expands the entity JSON into member ids and converts them to base
 * ids before calling the remote AdjustMsService continueEntry. Outcomes and warnings build up in
 * warningMsg. The returned flag is always true, so failures surface only as messages.
 */
package kd.fi.bcm.task.adjust;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.msservice.MsServiceHelper;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.task.common.AbstractScheduleOperator;
import kd.fi.bcm.task.common.OperatorHelper;
import kd.fi.bcm.task.common.PlanParam;

public class RptContinueEntryOperator extends AbstractScheduleOperator {

    /**
     * A set, so identical messages collapse into one; it is never cleared, so repeated calls on
     * one instance keep earlier messages.
     */
    private final Set<String> warningMsg = new HashSet<>(16);

    public Set<String> getWarningMsg() {
        return warningMsg;
    }

    @Override
    public Pair<Boolean, Set<String>> doOperation(PlanParam planParam) {
        // An empty setting skips all work and returns true with the current messages.
        if (StringUtils.isNotEmpty(planParam.getParamSetting())) {
            Map<String, String> dimMap = SerializationUtils.deSerializeFromBase64(planParam.getParamSetting());
            Long modelId = planParam.getModelId();
            Long yearId = LongUtil.toLong(dimMap.get("year"));
            Long periodId = LongUtil.toLong(dimMap.get("period"));
            Long scenarioId = LongUtil.toLong(dimMap.get("scenario"));
            String scenarioNumber = MemberReader.findScenaMemberById(modelId, scenarioId).getNumber();

            // The configured year and period may be replaced by values derived from the plan; the
            // resolved pair is used from here on.
            Pair<Long, Long> yearAndPeriod = OperatorHelper.calYearAndPeriod(planParam, scenarioNumber, yearId, periodId);
            yearId = yearAndPeriod.p1;
            periodId = yearAndPeriod.p2;

            String entityJson = dimMap.get("entity");
            // p1 holds the resolved entity member ids and p2 warning texts, which are merged into
            // the messages.
            Pair<Set<Long>, Set<String>> entitySet = OperatorHelper.getEntitySet(modelId, scenarioId, yearId, periodId, entityJson);
            getWarningMsg().addAll(entitySet.p2);
            Set<Long> entityIds = new HashSet<>(OperatorHelper.toBaseId(modelId, "bcm_entitymembertree", entitySet.p1));
            // When no base ids remain, the service is not called and no completion or error
            // message is added.
            if (!entityIds.isEmpty()) {
                Map<String, Object> parameters = new HashMap<>(16);
                parameters.put("model", modelId);
                parameters.put("scenario", scenarioId);
                parameters.put("year", yearId);
                parameters.put("period", periodId);
                parameters.put("continueOrgScope", entityIds);
                Map<String,Object> res = (Map<String, Object>)MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "continueEntry", new Object[]{parameters});
                int successCount = (int) res.get("successCount");
                int billCount = (int) res.get("billCount");
                // Success needs at least one bill and all bills succeeding: 3 of 3 gives the
                // completion message, while 2 of 3 or 0 of 0 goes to the error branch.
                if (billCount != 0 && successCount == billCount){
                    getWarningMsg().add(ResManager.loadKDString("生成延续分录完成。", "GenerateContinueJournalOperator_1", "fi-bcm-formplugin"));
                }else {
                    String errorMsg;
                    // detailMsg holds a JSON OperationResult; its main message and each error or
                    // validation message are joined with ";", and the error marker and the "。"
                    // character are stripped. Without detailMsg nothing is added.
                    if ((errorMsg = (String) res.get("detailMsg")) != null) {
                        StringJoiner massages = new StringJoiner(";");
                        OperationResult result = JSON.toJavaObject(JSON.parseObject(errorMsg), OperationResult.class);
                        addMessage(massages, result.getMessage());
                        List<IOperateInfo> info = result.getAllErrorOrValidateInfo();
                        for (IOperateInfo operateInfo : info) {
                            addMessage(massages, operateInfo.getMessage());
                        }
                        getWarningMsg().add(massages.toString().replace("/**ERROR**/", "").replace("。", ""));
                    }
                }
            }
        }
        return Pair.onePair(true, getWarningMsg());
    }

    /**
     * Skips null messages so the joined text never contains "null".
     */
    private void addMessage(StringJoiner massages, String message) {
        if (message != null){
            massages.add(message);
        }
    }
}
