/*
 * Codes internal trade report states as the letters A to D, read through the public value field.
 */
package kd.fi.bcm.common.enums.innertrade;

/**
 * 内部交易报表状态
 */
public enum IntrReportStatusEnum {
    EDITING("A"),
    COMPLETE("B"),
    REPORTED("C"),
    REJECTED("D");

    public final String value;

    IntrReportStatusEnum(String value) {
        this.value = value;
    }
}
