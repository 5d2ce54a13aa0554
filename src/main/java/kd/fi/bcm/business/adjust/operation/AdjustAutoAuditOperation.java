/*
 * Automatic audit for the audit-chain flow. It totals the entry's data rows first, and only when
 * debit equals credit does the normal flow step run, which moves a submitted entry to audited.
 */
package kd.fi.bcm.business.adjust.operation;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * 自动审核(审核链模式)：已提交且借贷平衡的分录审核通过，借贷不平衡的不审核
 */
public class AdjustAutoAuditOperation extends AdjustFlowOperation {

    public AdjustAutoAuditOperation(AdjustOperationContext actx, List<Long> adjustIds) {
        super(actx, adjustIds, AdjustOperTypeEnum.AUTOAUDITOPERATION);
    }

    @Override
    protected void excuteSingle(DynamicObject adjust) {
        // Totals come from the entry's loaded data rows; index 0 is reported as debit and index 1
        // as credit.
        BigDecimal[] sum = sumDebitCredit(loadData(adjust.getLong("id")));
        // Equality is tested with compareTo, which ignores scale, so 100.00 and 100 balance.
        // Stripping trailing zeros makes 80.50 print as 80.5. This check runs before the status
        // check, so an unbalanced entry reports the imbalance whatever its status.
        if (sum[0].compareTo(sum[1]) != 0) {
            throw new KDBizException(String.format("借贷不平衡(借方 %s，贷方 %s)，不能自动审核。", sum[0].stripTrailingZeros().toPlainString(),
                    sum[1].stripTrailingZeros().toPlainString()));
        }
        super.excuteSingle(adjust);
    }
}
