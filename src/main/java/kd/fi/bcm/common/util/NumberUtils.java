/*
 * Both methods pass straight to Commons Lang isCreatable, which accepts forms such as hex,
 * exponents and type suffixes and returns false for null or empty text.
 */
package kd.fi.bcm.common.util;

/**
 * 数字判断
 */
public class NumberUtils {

    private NumberUtils() {
    }

    /** 是合法的 Java 数字字面量（整数、小数、科学计数、十六进制等） */
    public static boolean isNumber(String str) {
        return org.apache.commons.lang3.math.NumberUtils.isCreatable(str);
    }

    public static boolean isCreatable(String str) {
        return org.apache.commons.lang3.math.NumberUtils.isCreatable(str);
    }
}
