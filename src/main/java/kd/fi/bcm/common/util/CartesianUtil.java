/*
 * Builds the Cartesian product of a list of groups by depth-first recursion, one group per layer,
 * copying the partial combination at each step.
 */
package kd.fi.bcm.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 笛卡尔积
 */
public class CartesianUtil {

    private CartesianUtil() {
    }

    /**
     * 每组取一个元素组成一个组合，全部组合加到 result；空组跳过
     *
     * @param dimValues 各组元素
     * @param result    组合结果
     * @param layer     当前组序号（从 0 开始）
     * @param current   已取的元素
     */
    public static <T> void descarteObjs(List<List<T>> dimValues, List<List<T>> result, int layer, List<T> current) {
        if (dimValues == null || dimValues.isEmpty()) {
            return;
        }
        // All layers are used. A combination is empty only when every group was empty, and then
        // nothing is added.
        if (layer >= dimValues.size()) {
            if (!current.isEmpty()) {
                result.add(new ArrayList<>(current));
            }
            return;
        }
        List<T> values = dimValues.get(layer);
        if (values == null || values.isEmpty()) {
            // Empty or null groups are passed over, so [[a,b],[],[c]] gives [a,c] and [b,c].
            descarteObjs(dimValues, result, layer + 1, current);
            return;
        }
        for (T value : values) {
            // Each branch gets its own copy, so sibling branches never share one list.
            List<T> next = new ArrayList<>(current);
            next.add(value);
            descarteObjs(dimValues, result, layer + 1, next);
        }
    }
}
