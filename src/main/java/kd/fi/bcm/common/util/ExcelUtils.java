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
            if (ch < 'A' || ch > 'Z') {
                break;
            }
            x = x * 26 + (ch - 'A' + 1);
        }
        return x - 1;
    }

    /** 行号：B3 -> 2 */
    public static int pos2Y(String pos) {
        String p = pos.trim();
        int i = 0;
        while (i < p.length() && Character.isLetter(p.charAt(i))) {
            i++;
        }
        return Integer.parseInt(p.substring(i)) - 1;
    }

    public static Point pos2Point(String pos) {
        return new Point(pos2X(pos), pos2Y(pos));
    }

    /** 坐标转地址：(1, 2) -> B3 */
    public static String xy2Pos(int x, int y) {
        StringBuilder col = new StringBuilder();
        for (int n = x + 1; n > 0; n = (n - 1) / 26) {
            col.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return col.toString() + (y + 1);
    }
}
