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
        return new java.util.ArrayList<>(java.util.Collections.singletonList("Account"));
    }

    public String getOIndex() {
        return index;
    }
}
