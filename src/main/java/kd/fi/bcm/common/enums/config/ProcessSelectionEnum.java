/*
 * Holds the code "1", which marks report submission as the flow step chosen in the report fetch
 * parameter.
 */
package kd.fi.bcm.common.enums.config;

/**
 * 报表取数参数（CM018）的流程选项：检查报表在哪一步流程时执行
 */
public enum ProcessSelectionEnum {

    /** 报表提交 */
    REPORTCOMMIT("1");

    private final String value;

    ProcessSelectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
