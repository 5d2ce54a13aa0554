/*
 * Exposes the string codes "1" to "3" for the ready, passed and failed states of collected data.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成采集的数据状态（执行记录 checkstatus）：待执行、校验通过、校验不通过
 */
public enum CheckStatusEnum {

    READY("1"),
    PASS("2"),
    FAIL("3");

    private final String value;

    CheckStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
