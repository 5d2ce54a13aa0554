/*
 * Static helper that cannot be instantiated. It builds the "short.member" text that the v formula
 * parser splits at its first dot.
 */
package kd.fi.bcm.business.invest.sheet.formula.handler;

/**
 * 投资 v 公式的参数处理
 */
public class VFormulaHandler {

    private VFormulaHandler() {
    }

    /**
     * 维度简码与成员编码合成参数："E" + "C01" -> "E.C01"
     */
    public static String packDimAndMemb(String dimShortNumber, String memberNumber) {
        return dimShortNumber + "." + memberNumber;
    }
}
