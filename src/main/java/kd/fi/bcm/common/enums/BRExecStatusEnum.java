/*
 * Maps a business rule run's success or failure to the index string stored for it.
 */
package kd.fi.bcm.common.enums;

/**
 * 业务规则执行状态
 */
public enum BRExecStatusEnum {
    SUCCESS("1"),
    FAILED("2");

    private final String index;

    BRExecStatusEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
