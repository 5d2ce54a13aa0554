/*
 * Lists the check and confirmation states, each with a stored value and a localized name loaded
 * under a fixed resource key.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 核对/确认状态
 */
public enum CheckStatusEnum {
    READY("0", "待核对", "CheckStatusEnum_0"),
    UNCONFIRM("1", "未确认", "CheckStatusEnum_1"),
    CONFIRMED("2", "已确认", "CheckStatusEnum_2");

    private final String value;
    private final String name;
    private final String resKey;

    CheckStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The key is given explicitly, so reordering the constants does not change which text is
        // loaded.
        return ResManager.loadKDString(name, resKey, "fi-bcm-common");
    }
}
