/*
 * Hands batch entry work to background execution without waiting for it to finish; outcomes reach
 * the operation log. dispatchOperTaskUnSync accepts only the mix operation and starts
 * AdjustMixOperation's asynchronous run on the chosen entry ids. dispatchContinueTaskUnSync packs
 * the context's model, scenario, year and period into a map. It then runs a callback through
 * AdjustOperationThreadHelper, which calls the AdjustMsService continueEntry service for the org
 * scope and copies the reply's success count and message into the log.
 */
package kd.fi.bcm.business.adjust.task.batchOperationTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.adjust.operation.AdjRecordLog;
import kd.fi.bcm.business.adjust.operation.AdjustMixOperation;
import kd.fi.bcm.business.adjust.operation.AdjustOperationContext;
import kd.fi.bcm.business.adjust.operation.AdjustOperationThreadHelper;
import kd.fi.bcm.business.adjust.operation.OperationRunable;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * 分录批量操作任务的分派(不等待结果，结果见操作日志)：选中分录的操作(合并)，组织范围的延续
 * (按年、按期延续交分录服务 AdjustMsService.continueEntry)
 */
public class AdjustOperTaskSchedulePlan {

    private AdjustOperTaskSchedulePlan() {
    }

    public static void dispatchOperTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum operType, List<Long> adjustIds,
                                              Map<String, Object> params) {
        // Any other operation type is rejected with a business exception before anything is
        // started.
        if (operType != AdjustOperTypeEnum.MIX_OPERATION) {
            throw new KDBizException("不支持的分录操作：" + operType.getName());
        }
        new AdjustMixOperation(ctx, adjustIds).asynexcute();
    }

    public static void dispatchContinueTaskUnSync(AdjustOperationContext ctx, AdjustOperTypeEnum operType, Set<Long> orgIds,
                                                  Map<String, Object> params) {
        // Capacity 4 fits the four context keys put below.
        Map<String, Object> f7Map = new HashMap<>(4);
        f7Map.put("model", ctx.getModelId());
        f7Map.put("scenario", ctx.getScenarioId());
        f7Map.put("year", ctx.getYearId());
        f7Map.put("period", ctx.getPeriodId());
        AdjustOperationThreadHelper.excuteInThread(operType, f7Map, new OperationRunable() {
            @Override
            public void run(Map<String, Object> f7Map, AdjRecordLog log) {
                // The callback copies the map it is given, so that map is left unchanged. Caller
                // params are added after the context keys, so a param named e.g. "year" replaces
                // the context value. The org scope and continue type are put last and override any
                // params of the same names.
                Map<String, Object> parameters = new HashMap<>(f7Map);
                parameters.putAll(params);
                parameters.put("continueOrgScope", orgIds);
                parameters.put("continueType", operType.getOperation());
                Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "continueEntry",
                        new Object[]{parameters});
                // A missing count is taken as zero. The value is cast to int, so the service must
                // return it as an Integer. Successes are logged one call at a time; e.g.
                // successCount 3 gives three addSuccess calls.
                int successCount = res.get("successCount") == null ? 0 : (int) res.get("successCount");
                for (int i = 0; i < successCount; i++) {
                    log.addSuccess();
                }
                // The whole detail message becomes a single log error under the operation's name,
                // however many orgs it covers.
                if (res.get("detailMsg") != null) {
                    log.addError(operType.getName(), (String) res.get("detailMsg"));
                }
            }

            // The log's expected total is the number of orgs in scope.
            @Override
            public int getCount() {
                return orgIds.size();
            }
        });
    }
}
