/*
 * Gives the string codes "1" to "3" stored for simple, combined and special dimension mappings in
 * integration schemes.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成方案维度映射的映射类型（bcm_isdimmap.mappedtype）：简单映射、组合映射、特殊映射
 */
public enum DimMappTypeEnum {

    SIMPLE("1"),
    COMBO("2"),
    SPECIAL("3");

    private final String code;

    DimMappTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
