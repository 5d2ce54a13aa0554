/*
 * Codes merge import as "1" and replace import as "2" for integration scheme import modes.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 集成方案的导入模式（bcm_isimportmode.importmode）：合并导入、替换导入
 */
public enum ISImpModeEnum {

    MERGEIMPORT("1"),
    REPLACEIMPORT("2");

    private final String code;

    ISImpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
