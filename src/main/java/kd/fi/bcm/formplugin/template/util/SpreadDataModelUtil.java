/*
 * Turns a value into a BigDecimal when it is a number or numeric text; anything else, null
 * included, passes through.
 */
package kd.fi.bcm.formplugin.template.util;

import java.math.BigDecimal;

/**
 * 单元格（或界面字段）取值的规整：数值统一为 BigDecimal，可解析为数的文本转为 BigDecimal，其余原样
 */
public class SpreadDataModelUtil {

    private SpreadDataModelUtil() {
    }

    public static Object dealValue(Object value) {
        if (value == null || value instanceof BigDecimal) {
            return value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString();
        String plain = text.trim();
        // Text is trimmed only for the test, so " 12.5 " gives 12.5 and "1e3" gives 1E+3, while
        // non-numeric text keeps its spaces.
        if (!plain.isEmpty() && plain.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return new BigDecimal(plain);
        }
        return text;
    }
}
