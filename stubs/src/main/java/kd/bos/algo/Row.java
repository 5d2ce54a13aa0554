// Stand-in for the platform's Row (kd.bos.algo): one row of a DataSet, values by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public interface Row {

    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : v.toString();
    }

    default Long getLong(String field) {
        return toLong(get(field));
    }

    default Long getLong(int index) {
        return toLong(get(index));
    }

    default Integer getInteger(String field) {
        Long v = toLong(get(field));
        return v == null ? null : v.intValue();
    }

    default Integer getInteger(int index) {
        Long v = toLong(get(index));
        return v == null ? null : v.intValue();
    }

    default Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        return "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
    }

    default BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    default Date getDate(String field) {
        return (Date) get(field);
    }

    default java.sql.Timestamp getTimestamp(String field) {
        Object v = get(field);
        return v == null || v instanceof java.sql.Timestamp ? (java.sql.Timestamp) v : new java.sql.Timestamp(((Date) v).getTime());
    }

    default Double getDouble(String field) {
        Object v = get(field);
        return v == null ? null : ((Number) v).doubleValue();
    }

    static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s).longValue();
    }
}
