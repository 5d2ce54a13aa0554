/*
 * Carries entries forward into another period. The target year and period are the context ids
 * given to the constructor. Each entry is copied there under its next number, marked with the
 * number of the entry it came from, and saved.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 结转分录：把分录复制到目标财年期间(构造时给出)，新分录记下结转来源(extendfrom 为来源编码)；
 * 目标期间与分录期间相同、或目标期间已有该分录的结转分录时不结转
 */
public class AdjustChargeOperation extends AbstractAdjustOperation {

    public AdjustChargeOperation(long modelId, long scenarioId, long targetYearId, long targetPeriodId, List<Long> adjustIds) {
        super(modelId, scenarioId, targetYearId, targetPeriodId, adjustIds);
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.CHARGEOPERATION;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // Rejection needs both the year id and the period id to match, so the same period in a
        // different year is still carried forward.
        if (adjust.getDynamicObject("year").getLong("id") == actx.getYearId()
                && adjust.getDynamicObject("period").getLong("id") == actx.getPeriodId()) {
            throw new KDBizException("目标期间与分录期间相同。");
        }
        String number = adjust.getString("number");
        // Duplicate guard within the model and the target year and period: any entry whose
        // extendfrom holds this entry's number blocks a second carry-forward. Scenario is not part
        // of this filter.
        if (QueryServiceHelper.exists("bcm_rptadjust", new QFilter[]{new QFilter("model", "=", actx.getModelId()),
                new QFilter("year", "=", actx.getYearId()), new QFilter("period", "=", actx.getPeriodId()),
                new QFilter("extendfrom", "=", number)})) {
            throw new KDBizException("目标期间已有该分录的结转分录。");
        }
        DynamicObject copy = copyAdjust(adjust, actx.getYearId(), actx.getPeriodId(), nextNumber(actx.getModelId(), number));
        copy.set("extendfrom", number);
        SaveServiceHelper.save(new DynamicObject[]{copy});
    }
}
