/*
 * Balance check report. It totals each selected entry's data rows and fails an entry whose debit
 * total differs from its credit total, putting both totals in the message; nothing is saved.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 借贷平衡检查：明细行借方合计与贷方合计不等的分录记为不平衡
 */
public class AdjustBalanceCheckReportOperation extends AbstractAdjustOperation {

    public AdjustBalanceCheckReportOperation(long modelId, long scenarioId, long yearId, long periodId, List<Long> adjustIds) {
        super(modelId, scenarioId, yearId, periodId, adjustIds);
    }

    @Override
    protected AdjustOperTypeEnum getOperType() {
        return AdjustOperTypeEnum.CHECK_BALANCE_OPERATION;
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        BigDecimal[] sum = sumDebitCredit(loadData(adjust.getLong("id")));
        // A value of 50.0 against 50.00 passes because compareTo ignores scale. A mismatch such as
        // 120 against 95.5 throws, which fails only this entry.
        if (sum[0].compareTo(sum[1]) != 0) {
            throw new KDBizException(String.format("借贷不平衡：借方合计 %s，贷方合计 %s。", sum[0].stripTrailingZeros().toPlainString(),
                    sum[1].stripTrailingZeros().toPlainString()));
        }
    }
}
