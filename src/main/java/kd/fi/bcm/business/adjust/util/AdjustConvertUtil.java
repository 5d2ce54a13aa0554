/*
 * Asks the AdjustMsService calRateDiff service to create rate-difference rows for the selected
 * entries, then turns the service's reply map into an OperationResult.
 */
package kd.fi.bcm.business.adjust.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * 分录折算
 */
public class AdjustConvertUtil {

    private AdjustConvertUtil() {
    }

    /**
     * 汇率差计算：选中分录交分录服务(AdjustMsService.calRateDiff)按折算汇率生成汇率差行；服务返回成功的分录 id
     * 与失败信息(“编码:原因”)
     */
    public static OperationResult calRateDiff(long modelId, long scenarioId, long yearId, long periodId, Set<Long> adjustIds) {
        Map<String, Object> parameters = new HashMap<>(8);
        parameters.put("model", modelId);
        parameters.put("scenario", scenarioId);
        parameters.put("year", yearId);
        parameters.put("period", periodId);
        parameters.put("adjustIds", adjustIds);
        Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "calRateDiff",
                new Object[]{parameters});
        OperationResult result = new OperationResult();
        // The bill count is the number of ids requested, not the number the service reports back.
        result.setBillCount(adjustIds.size());
        Object successIds = res.get("successIds");
        // A reply value that is not Iterable, including a missing key, is ignored, so no success
        // ids are recorded.
        if (successIds instanceof Iterable) {
            ((Iterable<?>) successIds).forEach(result::addSuccessPkId);
        }
        Object errors = res.get("errors");
        // Each error element becomes a message through String.valueOf, with no primary key, so
        // these errors are not tied to an entry id.
        if (errors instanceof Iterable) {
            ((Iterable<?>) errors).forEach(msg -> result.addErrorInfo(new OperateErrorInfo("calRateDiff", String.valueOf(msg), "Error", null)));
        }
        // Success means no error messages; a reply with neither list counts as success even with
        // zero success ids.
        result.setSuccess(result.getAllErrorInfo().isEmpty());
        return result;
    }
}
