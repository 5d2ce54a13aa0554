/*
 * Maps entry workflow states to the letter codes "A" to "F"; status() and number() return the same
 * code.
 */
package kd.fi.bcm.common.enums;

/**
 * 调整抵销分录的状态(bcm_rptadjust.status)
 */
public enum RptAdjustStatusEnum {
    /** 暂存 */
    TEMPSAVE("A"),
    /** 保存 */
    SAVE("B"),
    /** 提交 */
    COMMIT("C"),
    /** 审核 */
    AUDIT("D"),
    /** 打回 */
    BACK("E"),
    /** 批准 */
    RATIFY("F");

    private final String status;

    RptAdjustStatusEnum(String status) {
        this.status = status;
    }

    public String status() {
        return status;
    }

    /** 状态值，同 status() */
    public String number() {
        return status;
    }
}
