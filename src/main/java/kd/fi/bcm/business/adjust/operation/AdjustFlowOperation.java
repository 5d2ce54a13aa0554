/*
 * Moves entries between statuses by a fixed table in which each operation type maps to the
 * statuses it accepts and the single status it sets. excuteSingle looks up both by the type given
 * in the constructor. It rejects an entry in any other status, naming the operation in the
 * message, then writes the new status and saves the entry.
 */
package kd.fi.bcm.business.adjust.operation;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 分录流转：提交(暂存、保存、打回 → 提交)，审核与批准(提交 → 审核)；撤销方向见 AdjustFlowCancelOperation。
 * 状态不在来源状态中的分录不处理
 */
public class AdjustFlowOperation extends AbstractAdjustOperation {

    /**
     * Both maps are filled once in the static block: FROM holds the accepted source statuses and
     * TO the target status for each operation type.
     */
    private static final Map<AdjustOperTypeEnum, RptAdjustStatusEnum[]> FROM = new EnumMap<>(AdjustOperTypeEnum.class);
    private static final Map<AdjustOperTypeEnum, RptAdjustStatusEnum> TO = new EnumMap<>(AdjustOperTypeEnum.class);

    static {
        flow(AdjustOperTypeEnum.SUBMITOPERATION, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.TEMPSAVE, RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.BACK);
        flow(AdjustOperTypeEnum.AUDITOPERATION, RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.COMMIT);
        flow(AdjustOperTypeEnum.AUTOAUDITOPERATION, RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.COMMIT);
        flow(AdjustOperTypeEnum.RATIFYOPERATION, RptAdjustStatusEnum.AUDIT, RptAdjustStatusEnum.COMMIT);
        flow(AdjustOperTypeEnum.BACKOPERATION, RptAdjustStatusEnum.BACK, RptAdjustStatusEnum.COMMIT);
        flow(AdjustOperTypeEnum.CANCELSUBMITOPERATION, RptAdjustStatusEnum.SAVE, RptAdjustStatusEnum.COMMIT);
        flow(AdjustOperTypeEnum.CANCELRATIFYOPERATION, RptAdjustStatusEnum.COMMIT, RptAdjustStatusEnum.AUDIT);
    }

    /**
     * The target comes first and the sources last, so flow(AUDITOPERATION, AUDIT, COMMIT) means
     * COMMIT to AUDIT. A second call for the same type would replace both entries.
     */
    private static void flow(AdjustOperTypeEnum operType, RptAdjustStatusEnum to, RptAdjustStatusEnum... from) {
        FROM.put(operType, from);
        TO.put(operType, to);
    }

    private final AdjustOperTypeEnum operType;

    public AdjustFlowOperation(AdjustOperationContext actx, List<Long> adjustIds, AdjustOperTypeEnum operType) {
        super(actx, adjustIds);
        this.operType = operType;
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return operType;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // For example, SUBMITOPERATION accepts TEMPSAVE, SAVE or BACK, so an entry already in
        // COMMIT is rejected.
        if (!isStatus(adjust, FROM.get(operType))) {
            throw new KDBizException(String.format("当前状态的分录不能%s。", operType.getName()));
        }
        // The stored value is the target enum's status() code, and each entry is saved in its own
        // call.
        adjust.set("status", TO.get(operType).status());
        SaveServiceHelper.save(new DynamicObject[]{adjust});
    }
}
