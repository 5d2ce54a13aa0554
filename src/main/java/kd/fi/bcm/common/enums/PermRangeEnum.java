package kd.fi.bcm.common.enums;

/**
 * 方案权限范围：所有人 / 按权限类
 */
public enum PermRangeEnum {

    ALL("1"),
    PERMCLASS("2");

    /**
     * String "1" or "2", matched as text.
     */
    private final String value;

    PermRangeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
