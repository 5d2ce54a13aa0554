/*
 * Splits a v formula parameter at its first dot into dimension short number and member number.
 * E.C01.X gives [E, C01.X], and null gives an empty array.
 */
package kd.fi.bcm.business.formula.model;

/**
 * v 取数公式：参数为 "维度简码.成员编码"
 */
public class VFormula {

    private static final String SEPARATOR = ".";

    private VFormula() {
    }

    /**
     * "E.C01" -> [E, C01]；成员编码中再有点号时只按第一个点号拆分；没有点号时为原值一项
     */
    public static String[] splitDimAndMemb(String param) {
        if (param == null) {
            return new String[0];
        }
        int index = param.indexOf(SEPARATOR);
        if (index < 0) {
            return new String[]{param};
        }
        return new String[]{param.substring(0, index), param.substring(index + 1)};
    }
}
