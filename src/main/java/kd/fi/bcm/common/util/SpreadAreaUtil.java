package kd.fi.bcm.common.util;

/**
 * 表格区域（如 "B3:F10"）的位置判断
 */
public class SpreadAreaUtil {

    private SpreadAreaUtil() {
    }

    /** range 是否整个落在 area 内 */
    public static boolean isInArea(String range, String area) {
        RangeModel r = new RangeModel(range);
        RangeModel a = new RangeModel(area);
        // All bounds are inclusive. Both addresses are parsed on every call, e.g. "C4" lies in
        // "B3:F10", and so does "B3:F10" itself.
        return r.getX_start() >= a.getX_start() && r.getX_end() <= a.getX_end()
                && r.getY_start() >= a.getY_start() && r.getY_end() <= a.getY_end();
    }

    /** 行 row（从 0 起）是否在 area 的行范围内 */
    public static boolean isRowInArea(int row, String area) {
        return new RangeModel(area).isRowInArea(row);
    }

    /** 列 col（从 0 起）是否在 area 的列范围内 */
    public static boolean isColInArea(int col, String area) {
        return new RangeModel(area).isColInArea(col);
    }
    /** 区域地址（如 "B3:F10"）的范围 */
    public static RangeModel getRangModel(String area) {
        return new RangeModel(area);
    }
}
