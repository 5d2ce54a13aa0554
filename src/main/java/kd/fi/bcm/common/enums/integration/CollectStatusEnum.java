/*
 * Numbers the five collection states from 1 (LINEUP) to 5 (COMPLETE), for storage and comparison
 * as ints.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成采集状态
 */
public enum CollectStatusEnum {

    LINEUP(1),
    RUNNING(2),
    SUCCESS(3),
    FAIL(4),
    COMPLETE(5);

    private final int value;

    CollectStatusEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
