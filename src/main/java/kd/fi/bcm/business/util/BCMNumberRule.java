/*
 * Checks a code with one regex for allowed characters and the first character, then rejects any
 * pair of adjacent dots.
 */
package kd.fi.bcm.business.util;

import java.util.regex.Pattern;

/**
 * 编码规则：只含半角数字、字母、小数点、横线、下划线；不以小数点、横线、下划线开头；小数点之间必须有其他字符。
 */
public class BCMNumberRule {

    private static final Pattern NUMBER_PATTERN = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._\\-]*");

    private BCMNumberRule() {
    }

    public static boolean checkNumber(String number) {
        if (number == null || !NUMBER_PATTERN.matcher(number).matches()) {
            return false;
        }
        // Example: a.b passes, a..b fails.
        return !number.contains("..");
    }
}
