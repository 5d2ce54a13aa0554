/*
 * Maps manual entry and linkage generation to the integer source-type codes 1 and 3.
 */
package kd.fi.bcm.common.enums;

/**
 * 分录头的生成类型(bcm_rptadjust.sourcetype)中的联动生成
 */
public enum ElimRptAdjSourceTypeEnum {
    /** 手工录入 */
    MANUAL(1),
    /** 联动生成 */
    LINK(3);

    /**
     * The codes do not follow declaration order, so use getValue(), not ordinal(), when storing or
     * comparing.
     */
    private final int value;

    ElimRptAdjSourceTypeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
