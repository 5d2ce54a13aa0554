/*
 * Maps each report type to a stored number that equals the constant's own name.
 */
package kd.fi.bcm.common.enums;

/**
 * 体系的财报类型：集团财报、法人财报
 */
public enum HWModelTypeEnum {

    FIN("FIN"),
    LG("LG");

    private final String number;

    HWModelTypeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
