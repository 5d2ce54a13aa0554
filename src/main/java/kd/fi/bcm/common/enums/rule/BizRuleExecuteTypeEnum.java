/*
 * Maps how widely business rules run to the stored code: all rules ("0") or only intercompany
 * rules ("1").
 */
package kd.fi.bcm.common.enums.rule;

/**
 * 业务规则的执行范围
 */
public enum BizRuleExecuteTypeEnum {
    ALL("0"),
    /** 只执行内部交易规则 */
    INTR_ONLY("1");

    private final String code;

    BizRuleExecuteTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
