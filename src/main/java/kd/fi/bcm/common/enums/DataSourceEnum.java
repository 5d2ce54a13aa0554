/*
 * Lists the data sources with a stored index and code; the index can also be read as an int.
 */
package kd.fi.bcm.common.enums;

/**
 * 数据来源（审计线索成员的 datasource）：index 为取值，code 为编码
 */
public enum DataSourceEnum {

    REPORTENTRY("1", "RptEntry"),
    ENTRYADJUSTMENT("2", "EntryAdj"),
    TABLEADJUSTMENT("3", "TableAdj"),
    AUTOMATICCALCULATION("4", "AutoCal"),
    CSTE("5", "CSTE"),
    SIRpt("6", "SIRpt");

    public final String index;
    private final String code;

    DataSourceEnum(String index, String code) {
        this.index = index;
        this.code = code;
    }

    public String getIndex() {
        return index;
    }

    public String getOIndex() {
        return index;
    }

    /** 审计线索成员 datasource 的取值 */
    public int getCode() {
        // Parses the index, e.g. "5" gives 5 for CSTE; getIndex and getOIndex both return the same
        // index string.
        return Integer.parseInt(index);
    }
}
