/*
 * Lists the ways a reconciliation difference is placed, keyed by an integer, with EMPTY as the
 * result for unknown values.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账差异的处理办法
 */
public enum DiffMethodEnum {
    EMPTY(0, "", ""),
    /** 差异放差异项科目 */
    DIFFITEM(1, "差异项", "DiffMethodEnum_1"),
    /** 差异替换金额最大的行 */
    MAXMAPPING(2, "最大行替换", "DiffMethodEnum_2");

    private final int value;
    private final String name;
    private final String resKey;

    DiffMethodEnum(int value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // EMPTY has an empty name and key, so its name is returned as is without a resource
        // lookup.
        return name.isEmpty() ? name : ResManager.loadKDString(name, resKey, "fi-bcm-common");
    }

    public static DiffMethodEnum getEnum(int value) {
        for (DiffMethodEnum e : values()) {
            if (e.value == value) {
                return e;
            }
        }
        // E.g. 0, 3 or -1 all give EMPTY, so getEnum never returns null.
        return EMPTY;
    }

    public static String getEnumName(int value) {
        return getEnum(value).getName();
    }
}
