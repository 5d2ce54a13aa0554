/*
 * Maps scheme visibility scopes to stored values and tests whether a stored value means control by
 * permission class.
 */
package kd.fi.bcm.common.enums;

/**
 * 方案可见范围：所有人 / 按权限类控制
 */
public enum CslSchemeScopeEnum {

    ALL("1"),
    PERMCLASS("2");

    private final String value;

    CslSchemeScopeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按权限类控制时权限类可编辑
     */
    public static boolean isPermClassControl(String value) {
        // Only "2" gives true; null or any other value gives false.
        return PERMCLASS.value.equals(value);
    }
}
