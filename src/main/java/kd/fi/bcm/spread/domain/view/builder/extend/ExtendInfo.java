package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 扩展区域的扩展信息：扩展模型编码，及各列对应的扩展字段编码
 */
public class ExtendInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String extModelNumber;
    private final Map<Integer, String> colFields = new HashMap<>(8);

    public String getExtModelNumber() {
        return extModelNumber;
    }

    public void setExtModelNumber(String extModelNumber) {
        this.extModelNumber = extModelNumber;
    }

    /** 列 -> 扩展字段编码 */
    public Map<Integer, String> getColFields() {
        return colFields;
    }

    private String extGroup;

    /** 扩展模型所属的拓展分组 */
    public String getExtGroup() {
        return extGroup;
    }

    public void setExtGroup(String extGroup) {
        this.extGroup = extGroup;
    }

    /** 各列的扩展字段编码，按列序 */
    public java.util.List<String> getCols() {
        java.util.List<String> cols = new java.util.ArrayList<>(colFields.size());
        new java.util.TreeMap<>(colFields).forEach((col, field) -> cols.add(field));
        return cols;
    }

    private final java.util.List<FloatDimInfo> floatdims = new java.util.ArrayList<>(4);

    /** 浮动维度 */
    public java.util.List<FloatDimInfo> getFloatdims() {
        return floatdims;
    }

    /** 浮动维度编码 */
    public java.util.List<String> getFloatDimNums() {
        java.util.List<String> nums = new java.util.ArrayList<>(floatdims.size());
        floatdims.forEach(f -> nums.add(f.getDimension().getNumber()));
        return nums;
    }
}
