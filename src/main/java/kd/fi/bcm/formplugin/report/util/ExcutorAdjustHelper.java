/*
 * Groups row numbers into runs of consecutive values, keyed by run start in input order.
 */
package kd.fi.bcm.formplugin.report.util;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 行列调整的辅助
 */
public class ExcutorAdjustHelper {

    private ExcutorAdjustHelper() {
    }

    /**
     * 已排序的行号按连续段归并：段起始行 -> 段的行数，如 [3,4,5,9] 为 {3=3, 9=1}
     */
    public static Map<Integer, Integer> getContinuousRow2Sum(List<Integer> rows) {
        Map<Integer, Integer> result = new LinkedHashMap<>(16);
        Integer start = null;
        Integer last = null;
        for (Integer row : rows) {
            // A run only extends when the row is exactly one more than the previous one.
            // Duplicates or unsorted input start new runs, so [3,3] gives {3=1} and [5,3,4] gives
            // {5=1, 3=2}.
            if (start != null && row == last + 1) {
                result.put(start, result.get(start) + 1);
            } else {
                start = row;
                result.put(start, 1);
            }
            last = row;
        }
        return result;
    }
}
