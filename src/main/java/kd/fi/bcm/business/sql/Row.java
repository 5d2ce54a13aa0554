/*
 * Wraps one result row as a field-to-value map, kept by reference, and reads a field as its
 * toString text; serializable with a fixed serialVersionUID.
 */
package kd.fi.bcm.business.sql;

import java.io.Serializable;
import java.util.Map;

/**
 * 多维数据查询结果的一行：维度编码（或度量）-> 值
 */
public class Row implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    /** 该维度成员（或度量值）的文本，没有值时为 null */
    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : v.toString();
    }
}
