/*
 * Normalises fetched values to BigDecimal so they can be summed and compared.
 */
package kd.fi.bcm.business.sql.util;

import java.math.BigDecimal;

/**
 * 取数结果的类型转换
 */
public class TypeConversionUtils {

    private TypeConversionUtils() {
    }

    /** 数值或数字文本转为 BigDecimal；null、空串为 0 */
    public static BigDecimal objToBigDecimal(Object value) {
        // Blank text such as "  " also gives zero; non-numeric text makes the BigDecimal
        // constructor throw NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        // Other numbers go through their text, so Double 1.5 gives 1.5.
        return new BigDecimal(value.toString().trim());
    }
}
