/*
 * Codes direct, indirect and total share ratios as "1", "2" and "3".
 */
package kd.fi.bcm.common.enums.invest;

/**
 * 持股比例类型
 */
public enum SharescaleTypeEnum {
    direct("1"),
    indirect("2"),
    total("3");

    private final String index;

    SharescaleTypeEnum(String index) {
        this.index = index;
    }

    public String getIndex() {
        return index;
    }
}
