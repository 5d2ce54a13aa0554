/*
 * Regenerates linkage entries from a source entry using the model's linkage mapping. Linkage
 * entries themselves are refused. Existing linkage entries are either kept, in which case the
 * entry is skipped, or deleted first. An entry for which the mapping builds nothing fails.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.bcm.business.adjust.link.LinkageMappingService;
import kd.fi.bcm.common.enums.EntrySourceEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 生成联动分录：按体系的联动映射由来源分录生成联动分录。已有联动分录时：保留修改数据则不重新生成，
 * 否则删除后重新生成；联动分录本身不能再生成联动，没有可联动的科目时不生成
 */
public class AdjustCreateLinkageOperation extends AbstractAdjustOperation {

    /**
     * When true, an entry that already has linkage entries is left unchanged instead of being
     * rebuilt.
     */
    private final boolean isKeepModified;

    public AdjustCreateLinkageOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds, boolean isKeepModified) {
        super(modelId, scenarioId, yearId, periodId, adjustIds);
        this.isKeepModified = isKeepModified;
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.CREATE_LINKAGE_OPERATION;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        if (adjust.getLong("linkagelinksource") != 0L) {
            throw new KDBizException("联动分录不能生成联动分录。");
        }
        List<Long> existing = linkageIds(adjust.getLong("id"));
        if (!existing.isEmpty()) {
            if (isKeepModified) {
                return;
            }
            // Old linkage rows and heads are deleted before rebuilding, rows first, so the rebuild
            // does not sit beside the previous linkage entries.
            DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter[]{new QFilter("adjust", "in", existing)});
            DeleteServiceHelper.delete("bcm_rptadjust", new QFilter[]{new QFilter("id", "in", existing)});
        }
        // newObject is given the CHECKLINKAGECREATE source. An empty buildAutoElimLinkage result
        // means no linkable account, and the entry fails.
        if (LinkageMappingService.newObject(adjust, EntrySourceEnum.CHECKLINKAGECREATE).buildAutoElimLinkage().isEmpty()) {
            throw new KDBizException("分录没有可联动的科目。");
        }
    }
}
