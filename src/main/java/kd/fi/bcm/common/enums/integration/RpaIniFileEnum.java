/*
 * Names the rule items used to build RPA INI file names, and resolves a stored code to its item or
 * to its display name.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * RPA 导出 INI 文件名规则项（bcm_iniruledata.value）：集团代码、报表类型代码、年、期间
 */
public enum RpaIniFileEnum {
    /** 集团代码 */
    ENTERPRISECODE("enterprisecode", "集团代码"),
    /** 报表类型代码 */
    REPORTTYPECODE("reporttypecode", "报表类型代码"),
    /** 年 */
    YEAR("year", "年"),
    /** 期间 */
    PERIOD("period", "期间");

    private final String code;
    private final String name;

    RpaIniFileEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        // Returns the name as stored, without localization.
        return name;
    }

    /** 按编码取规则项，没有的为 null */
    public static RpaIniFileEnum getRpaIniFileEnumByNumber(String code) {
        for (RpaIniFileEnum value : values()) {
            // The match is exact, and a null code finds nothing.
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }

    /** 按编码取名称，没有的返回编码本身 */
    public static String getNameByCode(String code) {
        RpaIniFileEnum value = getRpaIniFileEnumByNumber(code);
        // An unknown code passes through unchanged: "txt" returns "txt", while "year" returns the
        // name of YEAR.
        return value == null ? code : value.name;
    }
}
