/*
 * Lists how an investment formula picks its currency, each option with a stored type code and a
 * localized description.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资公式中的币种取值方式
 */
public enum InvCurrencyType {
    HOLDEREC("1", "被投资单位本位币", "InvCurrencyType_1"),
    HOLDERPC("2", "被投资单位上级币", "InvCurrencyType_2"),
    SHAREHOLDEREC("3", "投资单位本位币", "InvCurrencyType_3"),
    SHAREHOLDERPC("4", "投资单位上级币", "InvCurrencyType_4"),
    COMMONFATHEREC("5", "共同父级本位币", "InvCurrencyType_5"),
    MEMBER("6", "指定成员", "InvCurrencyType_6"),
    /**
     * The codes jump from "6" to "10" for the current-organization options, so a code does not
     * follow the ordinal.
     */
    CURENTITYEC("10", "当前组织本位币", "InvCurrencyType_10"),
    CURENTITYPC("11", "当前组织上级币", "InvCurrencyType_11");

    private final String type;
    private final String desc;
    private final String resKey;

    InvCurrencyType(String type, String desc, String resKey) {
        this.type = type;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        // Loaded on each call from fi-bcm-common, with the Chinese text as the fallback.
        return ResManager.loadKDString(desc, resKey, "fi-bcm-common");
    }
}
