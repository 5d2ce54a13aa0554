/*
 * Maps when a paper template rule runs to its stored code: "1" when the template is opened, "2"
 * when run by hand.
 */
package kd.fi.bcm.common.enums.papertemplate;

/**
 * 底稿模板规则的执行时机
 */
public enum PaperTemplateRuleTypeEnum {
    EXECWHENOPEN("1"),
    MANUAL("2");

    private final String code;

    PaperTemplateRuleTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
