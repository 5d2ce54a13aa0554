/*
 * Maps whether summarised extended data keeps each row's source organisation to its stored type
 * code, "1" or "0".
 */
package kd.fi.bcm.common.enums.report;

/**
 * 拓展数据汇总方式：是否保留来源组织
 */
public enum ExtMergeEnum {
    /** 汇总后保留各行的来源组织 */
    KEEPENTITY("1"),
    /** 汇总时不区分来源组织 */
    NOTKEEPENTITY("0");

    private final String type;

    ExtMergeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
