/*
 * Two checks on a spread manager: whether it has float or extension areas, and whether floating
 * runs horizontally, meaning isHorizon returns 1.
 */
package kd.fi.bcm.spread.util;

import kd.fi.bcm.spread.domain.view.SpreadManager;

/**
 * 浮动（动态行列）表格的公用判断
 */
public class DynamicUtils {

    private DynamicUtils() {
    }

    /** 是浮动报表或扩展报表 */
    public static boolean isExtOrFloatReport(SpreadManager sm) {
        return sm.hasFloat() || sm.hasExtArea();
    }

    /** 表格的浮动是否横向（按列浮动） */
    public static boolean isDirectHoriz(SpreadManager sm) {
        return sm.isHorizon() == 1;
    }
}
