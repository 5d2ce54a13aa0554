/*
 * Named integer constants that callers share for page and batch sizes.
 */
package kd.fi.bcm.common.util;

/**
 * 常用数值（分页、批量大小）
 */
public class NumericConstant {

    public static final int FIFTY = 50;
    public static final int TEN_THOUSAND = 10000;

    private NumericConstant() {
    }
}
