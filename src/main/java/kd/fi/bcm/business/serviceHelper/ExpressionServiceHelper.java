/*
 * Tells whether an uppercase letter in parsed formula text ends a factor code, by looking only at
 * the next character.
 */
package kd.fi.bcm.business.serviceHelper;

/**
 * 公式表达式：解析后的公式文本里，因子以大写字母编码（A、B...AA）代替
 */
public class ExpressionServiceHelper {

    private ExpressionServiceHelper() {
    }

    /**
     * 位置 index 上的大写字母是否为一个因子编码的最后一个字母（其后不再是大写字母）
     */
    public static boolean checkFactorComplete(int index, String text) {
        // Example: in "A+AB", index 2 gives false because 'B' follows, and index 3 gives true
        // because it is the last character.
        return index + 1 >= text.length() || text.charAt(index + 1) < 'A' || text.charAt(index + 1) > 'Z';
    }
}
