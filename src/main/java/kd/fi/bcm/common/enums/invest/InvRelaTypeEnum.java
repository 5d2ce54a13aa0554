/*
 * Lists the five preset shareholding relation types, each keyed by a number equal to its constant
 * name and carrying a localized display name.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预置的静态持股关系类型(编码即 bcm_invrelatype 的 number)
 */
public enum InvRelaTypeEnum {
    DirectRelaType("DirectRelaType", "直接持股", "InvRelaTypeEnum_1"),
    INDirectRelaType("INDirectRelaType", "间接持股(合计)", "InvRelaTypeEnum_2"),
    MultiRelaType("MultiRelaType", "间接持股(连乘)", "InvRelaTypeEnum_3"),
    SameLevelRelaType("SameLevelRelaType", "同级持股", "InvRelaTypeEnum_4"),
    MinRelaType("MinRelaType", "内部持股", "InvRelaTypeEnum_5");

    private final String type;
    private final String name;
    private final String resKey;

    InvRelaTypeEnum(String type, String name, String resKey) {
        this.type = type;
        this.name = name;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        // The resource keys run from InvRelaTypeEnum_1 to InvRelaTypeEnum_5 in declaration order,
        // with the Chinese text as the fallback.
        return ResManager.loadKDString(name, resKey, "fi-bcm-common");
    }
}
