/*
 * Lists the preset currency members by number, with localized names.
 */
package kd.fi.bcm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 预置币种成员：EC 组织默认币，DC 上级组织币，OC 原币
 */
public enum CurrencyEnum {

    EC("EC", "组织币"),
    DC("DC", "上级组织币"),
    OC("OC", "原币");

    public final String number;
    private final String name;

    CurrencyEnum(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        // The resource key comes from the ordinal, e.g. "CurrencyEnum_0" for EC, so inserting a
        // constant ahead of others shifts their keys.
        return ResManager.loadKDString(name, "CurrencyEnum_" + ordinal(), "fi-bcm-common");
    }
}
