package kd.fi.bcm.common.enums;

/**
 * 组织业务变动类型（组织的业务状态变更记录）
 */
public enum OrgBizChangeTypeEnum {

    initNewlyAdded("1"),
    disable("9");

    private final String value;

    OrgBizChangeTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
