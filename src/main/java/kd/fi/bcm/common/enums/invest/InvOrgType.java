/*
 * Lists the organization options of an investment formula, with the stored codes "1" to "3" and
 * descriptions localized through a resource key for each constant.
 */
package kd.fi.bcm.common.enums.invest;

import kd.bos.dataentity.resource.ResManager;

/**
 * 投资公式中的组织取值方式
 */
public enum InvOrgType {
    HOLDER("1", "被投资单位", "InvOrgType_1"),
    INVESTORG("2", "投资单位", "InvOrgType_2"),
    MEMBER("3", "指定成员", "InvOrgType_3");

    private final String type;
    private final String desc;
    private final String resKey;

    InvOrgType(String type, String desc, String resKey) {
        this.type = type;
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        // The description is looked up again on each call.
        return ResManager.loadKDString(desc, resKey, "fi-bcm-common");
    }
}
