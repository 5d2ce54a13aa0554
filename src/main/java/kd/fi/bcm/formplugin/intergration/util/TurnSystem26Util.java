/*
 * Converts between 1-based column numbers and Excel-style column letters; the reverse direction
 * delegates to ExcelUtils.
 */
package kd.fi.bcm.formplugin.intergration.util;

import kd.fi.bcm.common.util.ExcelUtils;

/**
 * 列号与 Excel 列字母（26 进制）互转，列号从 1 起：1 -> A，27 -> AA
 */
public class TurnSystem26Util {

    private TurnSystem26Util() {
    }

    public static String ToNumberSystem26(int n) {
        StringBuilder s = new StringBuilder();
        // Subtracting 1 before each step gives letters without a zero digit: 28 yields B, then n
        // becomes 1 and yields A, so the result is "AB"; n of 0 or less returns "".
        for (; n > 0; n = (n - 1) / 26) {
            s.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return s.toString();
    }

    public static int FromNumberSystem26(String s) {
        return ExcelUtils.pos2X(s) + 1;
    }
}
