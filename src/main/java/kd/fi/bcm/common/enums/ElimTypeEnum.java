/*
 * Maps current-account and transaction elimination to the string codes "1" and "2", read through
 * getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 抵销类型
 */
public enum ElimTypeEnum {
    /** 往来抵销 */
    EICA("1"),
    /** 交易抵销 */
    EITR("2");

    private final String value;

    ElimTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
