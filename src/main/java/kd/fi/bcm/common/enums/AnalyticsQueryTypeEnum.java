/*
 * Maps each analytics query type to the index string stored for it, read through getIndex.
 */
package kd.fi.bcm.common.enums;

/**
 * 数据查询分析的查询类型：Olap版 / 拓展版
 */
public enum AnalyticsQueryTypeEnum {

    OlapData("0"),
    ExtData("1");

    private final String index;

    AnalyticsQueryTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
