/*
 * Holds the two lock-scope type codes and returns them unchanged through getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 锁定范围(bcm_lockscope.type)类型：0 分段锁定，1 归档锁定
 */
public enum LockScopeTypeEnum {
    LOCKING("0"),
    ARCHIVING("1");

    private final String value;

    LockScopeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
