/*
 * Writes the selected entries to multidimensional data with a single call to the saveAdjustData
 * method of AdjustMsService for the whole batch. The call passes the context ids, the entry ids
 * and the save options, and the service's reply is turned into log entries.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.adjust.model.AdjustDataSaveParam;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;
import kd.fi.bcm.common.msservice.MsServiceHelper;

/**
 * 分录入库：选中分录按入库选项交分录服务(AdjustMsService.saveAdjustData)写入多维数据；服务返回成功条数与失败信息
 */
public class AdjustSaveOperation extends AbstractAdjustOperation {

    private final AdjustDataSaveParam param;

    public AdjustSaveOperation(AdjustOperationContext actx, List<Long> adjustIds, AdjustDataSaveParam param) {
        super(actx, adjustIds);
        this.param = param;
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.SAVEOPERATION;
    }

    @Override
    protected void excute(AdjRecordLog log) {
        Map<String, Object> parameters = new HashMap<>(8);
        parameters.put("model", actx.getModelId());
        parameters.put("scenario", actx.getScenarioId());
        parameters.put("year", actx.getYearId());
        parameters.put("period", actx.getPeriodId());
        parameters.put("adjustIds", adjustIds);
        parameters.put("options", param.getOptions());
        Map<String, Object> res = (Map<String, Object>) MsServiceHelper.invokeService("fi", "bcm", "AdjustMsService", "saveAdjustData",
                new Object[]{parameters});
        // A missing successCount counts as 0, and a count of 3 adds three successes. The value
        // must be an Integer for the cast to work.
        int successCount = res.get("successCount") == null ? 0 : (int) res.get("successCount");
        for (int i = 0; i < successCount; i++) {
            log.addSuccess();
        }
        // An errorMsg adds one error keyed by the operation name on top of any successes, so a
        // partly failed batch logs both.
        if (res.get("errorMsg") != null) {
            log.addError(getOperType().getName(), (String) res.get("errorMsg"));
        }
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // Per-entry execution is not supported because all entries go to the service together in
        // excute.
        throw new UnsupportedOperationException();
    }
}
