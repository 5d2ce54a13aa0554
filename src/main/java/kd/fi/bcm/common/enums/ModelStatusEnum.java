/*
 * Maps the model lifecycle states to the single-letter codes "C" through "F", returned by
 * getValue.
 */
package kd.fi.bcm.common.enums;

/**
 * 体系状态：已审核为在用的体系；移除后待还原或删除的体系先标记为还原或删除，执行后还原为已审核或被删除
 */
public enum ModelStatusEnum {
    AUDIT("C"),
    REMOVAL("D"),
    RESTORE("E"),
    DELETE("F");

    private final String value;

    ModelStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
