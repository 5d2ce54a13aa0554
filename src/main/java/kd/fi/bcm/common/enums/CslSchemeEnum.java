/*
 * Gives each preset consolidation scheme its scheme number.
 */
package kd.fi.bcm.common.enums;

/**
 * 预置合并方案(组织视图)：默认方案、汇率方案
 */
public enum CslSchemeEnum {
    Default("DefaultScheme"),
    DefaultRate("DefaultRateScheme");

    private final String number;

    CslSchemeEnum(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }
}
