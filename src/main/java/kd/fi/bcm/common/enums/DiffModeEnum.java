/*
 * Lists reconciliation difference modes keyed by integer, each with a localized name and a flag
 * for whether the mode is offered. Lookups resolve stored integers back to modes.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账差异处理方式
 */
public enum DiffModeEnum {
    BIG(1, "差异放大方", "DiffModeEnum_1", true),
    SMALL(2, "差异放小方", "DiffModeEnum_2", true),
    MANUAL(3, "手工处理", "DiffModeEnum_3", true),
    CUSTOM(4, "自定义公式", "DiffModeEnum_4", true),
    NOTDEAL(5, "不处理差异", "DiffModeEnum_5", true),
    DIRECT(8, "直接抵销", "DiffModeEnum_8", false),
    MYSIDE(9, "差异放本方", "DiffModeEnum_9", true),
    /**
     * The values are not contiguous: 6 and 7 are absent.
     */
    OPSIDE(10, "差异放对方", "DiffModeEnum_10", true);

    private final int value;
    private final String name;
    private final String resKey;
    private final boolean visible;

    DiffModeEnum(int value, String name, String resKey, boolean visible) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
        // DIRECT is the only mode built with false.
        this.visible = visible;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        return ResManager.loadKDString(name, resKey, "fi-bcm-common");
    }

    /**
     * whether the mode is offered in the template's mode list
     */
    public boolean isVisible() {
        return visible;
    }

    public static DiffModeEnum getEnum(int value) {
        for (DiffModeEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // An unknown value such as 6 gives null here, while getEnumName turns that into an empty
        // string.
        return null;
    }

    public static String getEnumName(int value) {
        DiffModeEnum e = getEnum(value);
        return e == null ? "" : e.getName();
    }
}
