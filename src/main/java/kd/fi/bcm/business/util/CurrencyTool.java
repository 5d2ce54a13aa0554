/*
 * Sorts currency numbers into translation currencies or not; only EC and null are not translation
 * currencies.
 */
package kd.fi.bcm.business.util;

/**
 * 币种工具
 */
public class CurrencyTool {

    private CurrencyTool() {
    }

    /** 折算币：上级币 DC，以及 EC/DC 以外的具体币种都不是组织本位币标识 */
    public static boolean isTransCurrency(String currencyNumber) {
        return currencyNumber != null && !"EC".equals(currencyNumber);
    }
}
