/*
 * Null-tolerant emptiness and equality checks: isEmpty tests strings, collections, maps and arrays
 * by type, and equals delegates to Objects.equals.
 */
package kd.fi.bcm.fel.common;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

/**
 * 对象工具
 */
public class ObjectUtils {

    private ObjectUtils() {
    }

    /**
     * null、空字符串、空集合、空 Map、空数组为空
     */
    public static boolean isEmpty(Object obj) {
        if (obj == null) {
            return true;
        }
        // Only length counts, so " " is not empty.
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() == 0;
        }
        if (obj instanceof Collection) {
            return ((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) == 0;
        }
        // Any other object, a zero number included, counts as non-empty.
        return false;
    }

    public static boolean isNotEmpty(Object obj) {
        return !isEmpty(obj);
    }

    public static boolean equals(Object a, Object b) {
        // Two nulls are equal; one null and one non-null are not.
        return Objects.equals(a, b);
    }

    public static boolean notEqual(Object a, Object b) {
        return !Objects.equals(a, b);
    }
}
