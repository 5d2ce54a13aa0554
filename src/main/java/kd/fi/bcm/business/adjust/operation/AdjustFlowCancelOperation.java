/*
 * Reverse flow steps: back, cancel submit or cancel ratify, chosen by the operation type passed
 * in. Any entry already carried forward is refused first; otherwise the parent's status transition
 * is applied.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 分录的撤销流转：打回(提交 → 打回)、撤销提交(提交 → 保存)、撤销批准(审核 → 提交)；
 * 已结转到其他期间的分录(有以它为来源的结转分录)不能撤销
 */
public class AdjustFlowCancelOperation extends AdjustFlowOperation {

    public AdjustFlowCancelOperation(AdjustOperationContext actx, List<Long> adjustIds, AdjustOperTypeEnum operType) {
        super(actx, adjustIds, operType);
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // The carry-forward lookup spans the whole model, across any year and period, matching
        // extendfrom against this entry's number.
        if (QueryServiceHelper.exists("bcm_rptadjust", new QFilter[]{
                new QFilter("model", "=", actx.getModelId()),
                new QFilter("extendfrom", "=", adjust.getString("number"))})) {
            throw new KDBizException("分录已结转，不能撤销。");
        }
        super.excuteSingle(adjust);
    }
}
