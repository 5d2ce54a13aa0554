/*
 * Lists the automatic check states of a reconciliation summary, with their stored codes "0" to "3"
 * and localized names, and maps a stored code back to its state.
 */
package kd.fi.bcm.common.enums.check;

import kd.bos.dataentity.resource.ResManager;

/**
 * 对账汇总的自动对账状态
 */
public enum CheckSumStatusEnum {
    UNCHECK("0", "未对账", "CheckSumStatusEnum_0"),
    MATCH("1", "对账一致", "CheckSumStatusEnum_1"),
    DIFF("2", "对账不一致", "CheckSumStatusEnum_2"),
    PROCESSED("3", "差异已处理", "CheckSumStatusEnum_3");

    private final String value;
    private final String name;
    private final String resKey;

    CheckSumStatusEnum(String value, String name, String resKey) {
        this.value = value;
        this.name = name;
        this.resKey = resKey;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // Passes the Chinese text as the fallback, together with the resource key, to the
        // fi-bcm-common project; for example, MATCH loads CheckSumStatusEnum_1.
        return ResManager.loadKDString(name, resKey, "fi-bcm-common");
    }

    /**
     * null when the value is no known status
     */
    public static CheckSumStatusEnum getEnumByValue(String value) {
        for (CheckSumStatusEnum e : values()) {
            // A null value matches nothing, so it also returns null.
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }
}
