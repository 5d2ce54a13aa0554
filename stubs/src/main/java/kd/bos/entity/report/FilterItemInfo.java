// Stand-in for the platform's FilterItemInfo (kd.bos.entity.report): one field of the report filter and its value.
package kd.bos.entity.report;

import java.io.Serializable;

public class FilterItemInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String propName;
    private final Object value;
    private String compareType = "=";

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this(propName, value);
        this.compareType = compareType;
    }

    public String getCompareType() {
        return compareType;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }
}
