/*
 * Supplies the sign strings that tell a check run whether it concerns a normal report or a cycle
 * table.
 */
package kd.fi.bcm.common.enums.chkcheck;

/**
 * 勾稽检查的报表类型（检查上下文属性 reporttype）
 */
public enum CHKReportType {
    /** 普通报表 */
    NORMALREPORT("normal"),
    /** 套表 */
    CYCLETABLE("cycletable");

    private final String sign;

    CHKReportType(String sign) {
        this.sign = sign;
    }

    public String getSign() {
        return sign;
    }
}
