/*
 * Maps the two origins of a check record to the stored value, available both as a public field and
 * through getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 对账记录的来源：对账生成 / 对账调整(抵销分录)生成
 */
public enum CheckCreateTypeEnum {
    CHECK_CREATE("1"),
    CHECKADJUST_CREATE("2");

    public final String value;

    CheckCreateTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
