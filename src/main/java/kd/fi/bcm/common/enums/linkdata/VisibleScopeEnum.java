/*
 * Codes who may see a drill-through scheme (self only, everyone, or a permission class) as "1" to
 * "3".
 */
package kd.fi.bcm.common.enums.linkdata;

/**
 * 穿透方案可见范围
 */
public enum VisibleScopeEnum {

    ONLY_SELF("1"),
    EVERY_ONE("2"),
    PERM_CLASS("3");

    private final String scopeType;

    VisibleScopeEnum(String scopeType) {
        this.scopeType = scopeType;
    }

    public String getScopeType() {
        return scopeType;
    }
}
