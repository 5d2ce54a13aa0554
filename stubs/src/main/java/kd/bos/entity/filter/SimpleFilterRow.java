// Stand-in for the platform's SimpleFilterRow (kd.bos.entity.filter): one condition row: field, compare operator, values.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    /** A QFilter operator: =, !=, >, >=, <, <=, like, in, not in. */
    private String compareType;
    private List<FilterValue> value = new ArrayList<>();

    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getCompareType() { return compareType; }
    public void setCompareType(String compareType) { this.compareType = compareType; }
    public List<FilterValue> getValue() { return value; }
    public void setValue(List<FilterValue> value) { this.value = value; }
}
