/*
 * Maps the stored isfloat values "0" to "3" to mapping categories, with a lookup back from the
 * stored value.
 */
package kd.fi.bcm.common.enums;

/**
 * 维度映射（bcm_dimensionmapnew.isfloat）的映射类别：非浮动/浮动核算维度、公共维度（数据源 1），公式参数（其他数据源）
 */
public enum DimmensionMappingEnum {

    UNFLOAT("0"),
    FLOAT("1"),
    COMMON("2"),
    FORMULA("3");

    public final String index;

    DimmensionMappingEnum(String index) {
        this.index = index;
    }

    /**
     * 按 isfloat 值取类别，没有对应的返回 null
     */
    public static DimmensionMappingEnum getDescByIndex(String index) {
        for (DimmensionMappingEnum e : values()) {
            // Matching is exact: "2" gives COMMON, while "4" or null give null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }
}
