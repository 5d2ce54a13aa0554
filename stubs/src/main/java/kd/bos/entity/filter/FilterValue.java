// Stand-in for the platform's FilterValue (kd.bos.entity.filter): one value of a condition row.
package kd.bos.entity.filter;

public class FilterValue {
    private String value;

    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
