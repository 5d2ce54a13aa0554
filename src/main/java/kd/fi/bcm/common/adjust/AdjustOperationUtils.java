/*
 * Computes an entry line amount as debit minus credit, treating null as zero; debit 100 with a
 * null credit gives 100.
 */
package kd.fi.bcm.common.adjust;

import java.math.BigDecimal;

/**
 * 分录金额的计算
 */
public class AdjustOperationUtils {

    private AdjustOperationUtils() {
    }

    /** 分录行的金额：借方 - 贷方(空值为 0) */
    public static BigDecimal handleSummoney(BigDecimal debit, BigDecimal credit) {
        return (debit == null ? BigDecimal.ZERO : debit).subtract(credit == null ? BigDecimal.ZERO : credit);
    }
}
