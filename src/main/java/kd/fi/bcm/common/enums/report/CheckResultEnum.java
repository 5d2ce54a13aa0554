/*
 * Maps a report check result to the code stored in the checkresult field, read through the public
 * index field.
 */
package kd.fi.bcm.common.enums.report;

/**
 * 报表（套表）的勾稽检查结果，index 为 checkresult 字段的取值
 */
public enum CheckResultEnum {

    SUCCESS("1"),
    FAIL("2"),
    OTHER("3");

    public final String index;

    CheckResultEnum(String index) {
        this.index = index;
    }
}
