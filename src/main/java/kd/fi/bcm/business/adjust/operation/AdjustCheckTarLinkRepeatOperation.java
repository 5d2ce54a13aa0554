/*
 * Checks that a source entry has at most one linkage entry. A selected linkage entry is checked
 * through its source, and more than one linkage id fails the entry, with the count in the message.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 联动目标重复检查：一张来源分录只应生成一张联动分录；选中联动分录时检查它的来源分录
 */
public class AdjustCheckTarLinkRepeatOperation extends AbstractAdjustOperation {

    public AdjustCheckTarLinkRepeatOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds);
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.CHECKTARLINKREPEATOPERATION;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // A linkagelinksource of 0 marks a source entry, so its own id is used. For example, if
        // two linkage ids are found, count is 2 and the entry throws.
        long sourceId = adjust.getLong("linkagelinksource") != 0L ? adjust.getLong("linkagelinksource") : adjust.getLong("id");
        int count = linkageIds(sourceId).size();
        if (count > 1) {
            throw new KDBizException(String.format("来源分录生成了 %d 张联动分录，目标联动分录重复。", count));
        }
    }
}
