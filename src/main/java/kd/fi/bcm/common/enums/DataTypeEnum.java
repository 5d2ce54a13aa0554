/*
 * Lists member data types by stored index, with lookups by index, an integer code and a display
 * name. It also names the dimensions whose members carry a preset data type.
 */
package kd.fi.bcm.common.enums;

/**
 * 成员数据类型：index 为成员表 datatype 的取值
 */
public enum DataTypeEnum {

    DEFAULT("1"),
    CURRENCY("2"),
    UNCURRENCY("3"),
    PROPORTION("4"),
    TXT("5"),
    DATETP("6"),
    ENUMTP("7");

    public final String index;

    DataTypeEnum(String index) {
        this.index = index;
    }

    /** 成员上预设数据类型的维度（科目），可再加入其它维度 */
    public static java.util.List<String> getDataTypePerSetDims(Object modelId) {
        // A new modifiable list is returned on each call, so callers can add further dimensions to
        // it.
        return new java.util.ArrayList<>(java.util.Collections.singletonList("Account"));
    }

    /** 按 index 取数据类型，未知的为 null */
    public static DataTypeEnum getDataTypeEnumByIndex(String index) {
        for (DataTypeEnum e : values()) {
            // Matching is exact: "3" gives UNCURRENCY, while " 3" or null give null.
            if (e.index.equals(index)) {
                return e;
            }
        }
        return null;
    }

    public String getOIndex() {
        return index;
    }

    /** 数据类型编码：与扩展字段映射中保存的类型数字一致 */
    public int getCode() {
        // E.g. "7" becomes 7 for ENUMTP.
        return Integer.parseInt(index);
    }

    public String getName() {
        // Labels are fixed Chinese text, not loaded as resources; DEFAULT takes the default
        // branch.
        switch (this) {
            case CURRENCY: return "货币";
            case UNCURRENCY: return "非货币";
            case PROPORTION: return "比例";
            case TXT: return "文本";
            case DATETP: return "日期";
            case ENUMTP: return "枚举";
            default: return "默认";
        }
    }
}
