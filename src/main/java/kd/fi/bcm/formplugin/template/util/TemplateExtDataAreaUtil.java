/*
 * Builds the parameter map for one spreadsheet cell of an extended data area: row, column, a fixed
 * one-by-one span and a tag flag.
 */
package kd.fi.bcm.formplugin.template.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 扩展数据区域的单元格参数（发给表格控件）
 */
public class TemplateExtDataAreaUtil {

    private TemplateExtDataAreaUtil() {
    }

    /** 一个单元格（r, c, 1 行 1 列）及是否打上标记 */
    public static Map<String, Object> packedCellMap4AllPoint(int row, int col, boolean tag) {
        Map<String, Object> map = new HashMap<>(8);
        map.put("r", row);
        map.put("c", col);
        map.put("rc", 1);
        map.put("cc", 1);
        map.put("tag", tag);
        return map;
    }
}
