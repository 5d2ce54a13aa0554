/*
 * Codes manual and automatic report generation as "1" and "2".
 */
package kd.fi.bcm.common.enums.innertrade;

/**
 * 内部交易报表生成方式
 */
public enum IntrRptGenTypeEnum {
    MANUAL("1"),
    AUTO("2");

    public final String value;

    IntrRptGenTypeEnum(String value) {
        this.value = value;
    }
}
