/*
 * Gives typed reads over a row whose only required operation is get by field name. The default
 * getters convert the raw value, and of wraps a plain map so the same code can read maps and other
 * row sources.
 */
package kd.fi.bcm.common.dynamicObjectModel;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 一行数据的只读视图：按字段名（引用字段为 "字段.属性"）取值
 */
public interface IDynamicObjectModel {

    Object get(String field);

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default long getLong(String field) {
        Object v = get(field);
        if (v == null || "".equals(v)) {
            return 0L;
        }
        // A Number is truncated by longValue (12.7 becomes 12); any other value is parsed from its
        // text, so "42" gives 42 and "x" throws NumberFormatException.
        return v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString());
    }

    default int getInt(String field) {
        // Values beyond the int range wrap because of the narrowing cast.
        return (int) getLong(field);
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null || "".equals(v)) {
            return null;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    /** 引用字段的数据id（"字段.id"，没有时取字段本身的值） */
    default long getBaseDataId(String field) {
        // For field "entity", a value under "entity.id" wins; without one, the value of "entity"
        // itself is read as the id, and a missing value gives 0.
        return get(field + ".id") != null ? getLong(field + ".id") : getLong(field);
    }

    /** 以字段值表为数据的视图 */
    static IDynamicObjectModel of(Map<String, Object> values) {
        // The view reads the map on every call, so later changes to the map are seen; a null map
        // throws as soon as the view is created.
        return values::get;
    }
}
