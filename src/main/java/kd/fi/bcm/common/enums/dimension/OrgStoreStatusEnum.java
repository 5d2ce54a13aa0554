/*
 * Maps member data states to single-letter status codes, so callers compare against getValue
 * rather than the constant name.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 成员数据状态(status)：A 暂存，C 已审核(正常)，D 禁用，R 已删除
 */
public enum OrgStoreStatusEnum {
    TEMP("A"),
    NORMAL("C"),
    DISABLE("D"),
    REMOVE("R");

    private final String value;

    OrgStoreStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
