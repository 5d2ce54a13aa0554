/*
 * Codes how dimension members are displayed in internal trade reports as "1" to "3", and maps a
 * stored code back to its mode.
 */
package kd.fi.bcm.common.enums.innertrade;

/**
 * 内部交易报表中维度成员的显示方式
 */
public enum IntrDimDisplayModeEnum {
    NUMBER("1"),
    NAME("2"),
    NUMBERANDNAME("3");

    public final String value;

    IntrDimDisplayModeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * NAME when the value is no known mode
     */
    public static IntrDimDisplayModeEnum getEnumByValue(String value) {
        for (IntrDimDisplayModeEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        // An unknown or null code, such as "4", falls back to showing the name.
        return NAME;
    }
}
