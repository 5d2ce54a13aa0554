/*
 * Derives ancestor codes from '!'-separated long numbers by string handling alone, without any
 * lookup.
 */
package kd.fi.bcm.business.check.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * 组织长编码(以 ! 分隔)的处理
 */
public class EntityServiceHelper {

    private static final String SEPARATOR = "!";

    private EntityServiceHelper() {
    }

    /**
     * 所有上级的长编码，由近到远；根节点没有上级时为空列表。例：A!B!C -> [A!B, A]
     */
    public static List<String> getParentLongNumber(String longNumber) {
        List<String> parents = new ArrayList<>(4);
        if (longNumber == null) {
            return parents;
        }
        String current = longNumber;
        int index;
        // The loop stops when no separator remains or it sits at index 0, so "!A" gives an empty
        // list.
        while ((index = current.lastIndexOf(SEPARATOR)) > 0) {
            current = current.substring(0, index);
            parents.add(current);
        }
        return parents;
    }

    /**
     * 第二级的长编码(根下的第一层)；只有一级时返回原值。例：A!B!C -> A!B
     */
    public static String getSecondLongNumber(String longNumber) {
        if (longNumber == null) {
            return null;
        }
        String[] parts = longNumber.split(SEPARATOR);
        // Only the first two segments are kept; a single-segment value such as "A" is returned
        // unchanged.
        return parts.length < 2 ? longNumber : parts[0] + SEPARATOR + parts[1];
    }
}
