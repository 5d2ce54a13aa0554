/*
 * Wraps a field-name-to-value map; put returns this so calls can be chained, and get yields null
 * for a field never put.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 股权方案映射：组织 + 范围 + 情景 -> 股权方案
 */
public class InvShareCaseSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> values = new HashMap<>(8);

    public InvShareCaseSet put(String field, Object value) {
        values.put(field, value);
        return this;
    }

    /**
     * 字段值：entity、range、scenario、sharecase、creator、createdate
     */
    public Object get(String field) {
        return values.get(field);
    }
}
