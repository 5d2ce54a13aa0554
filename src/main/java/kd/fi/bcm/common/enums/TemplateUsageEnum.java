/*
 * Maps fill and query usage to the codes "1" and "2", read through getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 模板用途，value 为模板 usage 字段的取值
 */
public enum TemplateUsageEnum {

    FORFILL("1"),
    FORQUERY("2");

    private final String value;

    TemplateUsageEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
