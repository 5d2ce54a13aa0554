// Stand-in for the platform's ObjectConverter (kd.bos.dataentity.entity): converts a value to a simple type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public class ObjectConverter {

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean allowNull) {
        if (value == null || "".equals(value)) {
            if (allowNull) {
                return null;
            }
            value = type == String.class ? "" : type == Boolean.class ? Boolean.FALSE : 0;
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        String s = value.toString().trim();
        if (type == Integer.class) {
            return (T) Integer.valueOf(new BigDecimal(s).intValue());
        }
        if (type == Long.class) {
            return (T) Long.valueOf(new BigDecimal(s).longValue());
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(s);
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf("1".equals(s) || "true".equalsIgnoreCase(s));
        }
        if (type == String.class) {
            return (T) s;
        }
        throw new IllegalArgumentException("ObjectConverter: cannot convert " + value + " to " + type.getName());
    }
}
