/*
 * Rewrites the span entries of a spreadsheet JSON in place after float areas have changed size.
 * doAdjust walks the array. For one span, adjust works out how far to move it and how much to
 * stretch it, using every float area's original bounds and new size.
 */
package kd.fi.bcm.formplugin.report.export;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.formplugin.report.floatreport.AutoFloatLogicImpl;

/**
 * 浮动后调整表格 JSON 中的合并区域（spans：row,rowCount,col,colCount）：
 * 在浮动区域之后的合并区域随区域的增减平移，包含整个浮动区域的合并区域随之伸缩
 */
public class FixRangeAdjustService {

    private final List<AutoFloatLogicImpl.FloatArea> floatAreas;

    public FixRangeAdjustService(List<AutoFloatLogicImpl.FloatArea> floatAreas) {
        this.floatAreas = floatAreas;
    }

    public void doAdjust(Object spansObj) {
        // Non-array input or a null area list leaves the JSON untouched, and non-object entries
        // are skipped.
        if (!(spansObj instanceof JSONArray) || floatAreas == null) {
            return;
        }
        for (Object o : (JSONArray) spansObj) {
            if (o instanceof JSONObject) {
                adjust((JSONObject) o);
            }
        }
    }

    private void adjust(JSONObject span) {
        if (floatAreas.isEmpty()) {
            return;
        }
        // The direction of the first area decides rows or columns for all areas.
        boolean col = floatAreas.get(0).isCol();
        String startKey = col ? "col" : "row";
        String countKey = col ? "colCount" : "rowCount";
        int start = span.getIntValue(startKey);
        // A missing or zero count is treated as one cell.
        int count = Math.max(span.getIntValue(countKey), 1);
        int end = start + count - 1;
        int shift = 0;
        int grow = 0;
        for (AutoFloatLogicImpl.FloatArea area : floatAreas) {
            int areaStart = area.getOriginalStartIndex_report();
            int areaEnd = area.getOriginalendIndex_report();
            int diff = area.getFloatSize() - (areaEnd - areaStart + 1);
            // Example: an area over rows 5-7 floats to 5 rows, so diff is +2. A span starting at
            // row 10 moves to 12. A span over rows 4-8 covers the area and grows by 2. A span over
            // rows 6-9 starts inside the area and is neither moved nor resized.
            if (start > areaEnd) {
                shift += diff;
            } else if (start <= areaStart && end >= areaEnd) {
                grow += diff;
            }
        }
        span.put(startKey, start + shift);
        // The count never drops below 1, even when areas shrink by more than the span's size.
        span.put(countKey, Math.max(count + grow, 1));
    }
}
