/*
 * Maps the report actions that trigger business rules to their action values, "save" and "open",
 * read through getValue.
 */
package kd.fi.bcm.common.enums.rule;

/**
 * 触发业务规则的报表动作
 */
public enum ExecBizRuleActionEnum {
    /** 保存报表 */
    SAVE("save"),
    /** 打开报表 */
    OPEN("open");

    private final String value;

    ExecBizRuleActionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
