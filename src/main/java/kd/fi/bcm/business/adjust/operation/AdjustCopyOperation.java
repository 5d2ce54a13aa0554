/*
 * Copies entries within their own year and period, which are taken from each entry rather than
 * from the context. Each source entry gets a copy under its next number, and the source-to-copy id
 * pair is recorded for callers. With includeLinkage, each linkage entry is copied too and
 * re-pointed at the new copy.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 复制分录：在分录所在的财年期间复制出新分录(编码为原编码-序号，暂存状态)；联动分录不能单独复制，
 * 带联动时来源分录的联动分录一并复制并指向新分录
 */
public class AdjustCopyOperation extends AbstractAdjustOperation {

    private final boolean includeLinkage;
    /** 来源分录 id 到复制出的分录 id */
    private final java.util.Map<Long, Long> src2tarAdjustIdMap = new java.util.LinkedHashMap<>(4);

    public java.util.Map<Long, Long> getSrc2tarAdjustIdMap() {
        return src2tarAdjustIdMap;
    }

    public AdjustCopyOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds, boolean includeLinkage) {
        super(modelId, scenarioId, yearId, periodId, adjustIds);
        this.includeLinkage = includeLinkage;
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.COPYOPERATION;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // Linkage entries, those with a non-zero linkagelinksource, cannot be copied on their own;
        // they are only copied along with their source.
        if (adjust.getLong("linkagelinksource") != 0L) {
            throw new KDBizException("联动分录不能复制。");
        }
        long yearId = adjust.getDynamicObject("year").getLong("id");
        long periodId = adjust.getDynamicObject("period").getLong("id");
        DynamicObject copy = copyAdjust(adjust, yearId, periodId, nextNumber(actx.getModelId(), adjust.getString("number")));
        // An entry is recorded as soon as its head copy exists, before its linkage entries are
        // copied. Map order follows processing order, and getSrc2tarAdjustIdMap returns this same
        // map.
        src2tarAdjustIdMap.put(adjust.getLong("id"), copy.getLong("id"));
        if (includeLinkage) {
            for (DynamicObject link : loadAdjusts(linkageIds(adjust.getLong("id"))).values()) {
                DynamicObject linkCopy = copyAdjust(link, yearId, periodId, nextNumber(actx.getModelId(), link.getString("number")));
                // Each linkage copy gets its own next number, points to the new source copy rather
                // than the original, and is saved in its own call.
                linkCopy.set("linkagelinksource", copy.getLong("id"));
                SaveServiceHelper.save(new DynamicObject[]{linkCopy});
            }
        }
    }
}
