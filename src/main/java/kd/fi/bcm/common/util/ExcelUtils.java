/*
 * Converts between A1-style cell addresses and zero-based column and row numbers, and uses
 * RangeModel bounds to test whether a cell lies in a range and whether two ranges overlap.
 */
package kd.fi.bcm.common.util;

/**
 * Excel 单元格地址（如 B3）与坐标的换算：列 x、行 y 都从 0 起
 */
public class ExcelUtils {

    private ExcelUtils() {
    }

    /** 列号：A -> 0, Z -> 25, AA -> 26 */
    public static int pos2X(String pos) {
        int x = 0;
        for (char ch : pos.trim().toUpperCase().toCharArray()) {
            // Reading stops at the first character that is not a letter, so the row digits are
            // ignored; with no letters x stays 0 and the result is -1.
            if (ch < 'A' || ch > 'Z') {
                break;
            }
            // Bijective base 26: for AB, x becomes 1, then 1*26+2 = 28, which gives column 27.
            x = x * 26 + (ch - 'A' + 1);
        }
        return x - 1;
    }

    /** 行号：B3 -> 2 */
    public static int pos2Y(String pos) {
        String p = pos.trim();
        int i = 0;
        // Skips every leading letter; parseInt throws if what remains is empty or not a number.
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            i++;
        }
        return Integer.parseInt(p.substring(i)) - 1;
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /** 列号转列字母：0 -> A, 26 -> AA */
    public static String int2pos(int x) {
        String pos = xy2Pos(x, 0);
        // Builds the address for row 0, which always ends in the single digit 1, and strips that
        // digit.
        return pos.substring(0, pos.length() - 1);
    }

    /** 坐标转地址：(1, 2) -> B3 */
    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        // Each step takes the last letter and moves on with (n-1)/26: x = 27 gives n = 28, so B,
        // then n = 1, so A, which makes AB; for x below 0 the loop never runs and the address has
        // no letters.
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.toString() + (y + 1);
    }
    /** 同一行右移 offset 列的地址：("B3", 5) -> G3 */
    public static String offsetAxisByCol(String pos, int offset) {
        return xy2Pos(pos2X(pos) + offset, pos2Y(pos));
    }

    /** 位置（如 "C5"）是否在区域（如 "B3:F10"）内 */
    public static boolean isWithInScope(String range, String pos) {
        RangeModel r = new RangeModel(range);
        // Bounds are inclusive on both axes, so a corner cell of the range counts as inside.
        return r.getX_start() <= pos2X(pos) && pos2X(pos) <= r.getX_end() && r.getY_start() <= pos2Y(pos)
                && pos2Y(pos) <= r.getY_end();
    }

    /** 两个区域是否有重叠的单元格 */
    public static boolean isOverlap(String range1, String range2) {
        RangeModel a = new RangeModel(range1);
        RangeModel b = new RangeModel(range2);
        // Ranges overlap only when their spans intersect on both axes, and a shared edge cell
        // counts, as with A1:B2 and B2:C3.
        return a.getX_start() <= b.getX_end() && b.getX_start() <= a.getX_end() && a.getY_start() <= b.getY_end()
                && b.getY_start() <= a.getY_end();
    }
}
