/*
 * Codes dimension fields as 1 and extension fields as 2 in extended model field definitions.
 */
package kd.fi.bcm.common.enums.dimension;

/**
 * 拓展模型字段类型：维度字段、拓展字段
 */
public enum FieldTypeEnum {

    DIM_FIELD(1),
    EXT_FIELD(2);

    private final int type;

    FieldTypeEnum(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
