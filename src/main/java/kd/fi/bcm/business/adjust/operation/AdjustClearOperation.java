/*
 * Deletes entries together with their linkage entries. Submitted or audited entries are refused.
 * For any other entry, the data rows and then the heads of the entry and of every linkage entry
 * found for it are removed.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 删除分录：已提交、已审核的分录不能删除；删除分录的明细行与由它生成的联动分录
 */
public class AdjustClearOperation extends AbstractAdjustOperation {

    public AdjustClearOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds);
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.DELETEOPERATION;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        if (isStatus(adjust, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT)) {
            throw new KDBizException("已提交或已审核的分录不能删除。");
        }
        List<Long> ids = linkageIds(adjust.getLong("id"));
        // The entry's own id is appended to the list linkageIds returns, so that list must accept
        // additions. With no linkage entries, only this entry is deleted.
        ids.add(adjust.getLong("id"));
        // Rows are removed first, matched by their adjust reference; the heads are then removed by
        // id.
        DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", ids)});
        DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
