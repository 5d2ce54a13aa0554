/*
 * Lists the rate types for translating an extended field member, with stored codes and localized
 * names.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 拓展字段成员的折算汇率类型（exchange）
 */
public enum ExchangeEnum {

    NONE("0", "不折算"),
    TERMINAL("1", "期末汇率"),
    AVERAGE("2", "平均汇率"),
    UserdefinedRate("3", "自定义汇率"),
    ONE("4", "汇率为1");

    public final String index;
    private final String name;

    ExchangeEnum(String index, String name) {
        this.index = index;
        this.name = name;
    }

    public String getName() {
        // The resource id is built from the code, so TERMINAL loads "ExchangeEnum_1", with the
        // stored Chinese name passed along.
        return ResManager.loadKDString(name, "ExchangeEnum_" + index, "fi-bcm-common");
    }
}
