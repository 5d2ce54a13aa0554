/*
 * Lists the adjustment types with their stored values and localized names.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调整类型：value 为取值
 */
public enum AdjustTypeEnum {

    RPTLEAF("1", "报表调整"),
    ERPT("2", "合并报表调整");

    private final String value;
    private final String name;

    AdjustTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from the stored value, e.g. "AdjustTypeEnum_1" for RPTLEAF, so
        // changing a value changes which text is loaded.
        return ResManager.loadKDString(name, "AdjustTypeEnum_" + value, "fi-bcm-common");
    }
}
