/*
 * Maps the two fiscal-year scopes to codes and localized names, and resolves a code back to a
 * scope.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 财年范围：本年(需指定财年) / 所有年
 */
public enum YearScopeEnum {
    THISYEAR("0", "本年", "YearScopeEnum_0"),
    ALLYEAR("1", "所有年", "YearScopeEnum_1");

    private final String value;
    private final String name;
    private final String resId;

    YearScopeEnum(String value, String name, String resId) {
        this.value = value;
        this.name = name;
        this.resId = resId;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Each constant carries its own resource id instead of deriving one from the code.
        return ResManager.loadKDString(name, resId, "fi-bcm-common");
    }

    /**
     * 按值找范围，未知值为 null
     */
    public static YearScopeEnum getEnumByType(String value) {
        for (YearScopeEnum scope : values()) {
            // Only "0" and "1" match; a null value or "2" returns null, so callers must check the
            // result.
            if (scope.value.equals(value)) {
                return scope;
            }
        }
        return null;
    }
}
