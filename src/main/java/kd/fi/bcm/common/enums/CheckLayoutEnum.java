/*
 * Maps each check list layout to its stored string, exposed both as a public field and through
 * getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 对账列表布局(bcm_checktmpllayout.iscompany)
 */
public enum CheckLayoutEnum {
    /** 单行显示：本方与对方在同一行 */
    USING("0"),
    /** 多行显示 */
    MULTI("1");

    public final String value;

    CheckLayoutEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
