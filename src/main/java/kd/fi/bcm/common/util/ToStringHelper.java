/*
 * Builds readable text for objects. deepToString recurses through maps, collections and arrays,
 * and reflectionToString lists every non-static field of an object's class and its superclasses,
 * rendering each value with the same recursion.
 */
package kd.fi.bcm.common.util;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * 对象转文本：集合、映射、数组逐项展开；reflectionToString 列出对象的非静态字段
 */
public class ToStringHelper {

    private ToStringHelper() {
    }

    public static String deepToString(Object obj) {
        StringBuilder sb = new StringBuilder();
        append(sb, obj);
        return sb.toString();
    }

    /**
     * Map entries and collection items print in the container's own iteration order, so a
     * HashMap's order is not fixed.
     */
    private static void append(StringBuilder sb, Object obj) {
        if (obj == null) {
            sb.append("null");
        } else if (obj instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                append(sb, entry.getKey());
                sb.append('=');
                append(sb, entry.getValue());
            }
            sb.append('}');
        } else if (obj instanceof Collection) {
            sb.append('[');
            boolean first = true;
            for (Object item : (Collection<?>) obj) {
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                append(sb, item);
            }
            sb.append(']');
        } else if (obj.getClass().isArray()) {
            sb.append('[');
            for (int i = 0; i < Array.getLength(obj); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                append(sb, Array.get(obj, i));
            }
            sb.append(']');
        } else {
            sb.append(obj);
        }
    }

    /**
     * obj must not be null, since its class is read first.
     */
    public static String reflectionToString(Object obj) {
        StringBuilder sb = new StringBuilder(obj.getClass().getSimpleName()).append('[');
        boolean first = true;
        // Fields of the object's own class come first, then those of each superclass up to but
        // excluding Object.
        for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // setAccessible lets private fields be read; if reading still fails, the value is
                // written as '?'.
                field.setAccessible(true);
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(field.getName()).append('=');
                try {
                    append(sb, field.get(obj));
                } catch (IllegalAccessException e) {
                    sb.append('?');
                }
            }
        }
        return sb.append(']').toString();
    }
}
