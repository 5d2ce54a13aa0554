/*
 * Tags where a check run was started with the string codes "1" to "3": report check, recheck or
 * scheduled run.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽检查的发起来源
 */
public enum ChkSourceEnum {

    CHECK_REPORT("1"),
    RECHECK_REPORT("2"),
    INTELLIGENT_SCHEDULE("3");

    private final String value;

    ChkSourceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
