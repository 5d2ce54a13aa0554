/*
 * Lists the items that can make up an exported file name, each with the code stored for that rule
 * item. The items range from scheme and report names to organization, year, period, currency and
 * report type codes.
 */
package kd.fi.bcm.common.enums.integration;

/**
 * 导出文件命名规则项
 */
public enum ExportFileRuleEnum {
    /** 方案名称 */
    SCHEMENAME("schemename"),
    /** 报表编码 */
    REPORT_NUMBER("reportnumber"),
    /** 报表名称 */
    REPORT_NAME("reportname"),
    /** 组织编码 */
    ORG_NUMBER("orgnumber"),
    /** 组织名称 */
    ORG_NAME("orgname"),
    /** 组织编码代码 */
    ORG_CODE("orgcode"),
    /** 组织简称 */
    ORG_SIMPLENAME("orgsimplename"),
    /** 财年编码 */
    YEAR_NUMBER("yearnumber"),
    /** 财年名称 */
    YEAR_NAME("yearname"),
    /** 期间编码 */
    PERIOD_NUMBER("periodnumber"),
    /** 期间名称 */
    PERIOD_NAME("periodname"),
    /** 当前系统时间 */
    SYSTEM_TIME("systemtime"),
    /** 币种编码 */
    CURRENCY_NUMBER("currencynumber"),
    /** 币种名称 */
    CURRENCY_NAME("currencyname"),
    /** 固定文本 */
    TXT("txt"),
    /** 模板目录 */
    TEMPCATALOG("tempcatalog"),
    /** 集团代码 */
    ENTERPRISECODE("enterprisecode"),
    /** 编报单位名称 */
    COMPANY_NAME("companyname"),
    /** 报表类型代码 */
    REPORTTYPECODE("reporttypecode"),
    /** 调整/变形/综抵 */
    REPORTDATATYPE("reportdatatype");

    /**
     * Each code is lower case with no separators; for example, REPORT_NUMBER stores
     * "reportnumber". Callers must therefore match on getCode, not on the constant name.
     */
    private final String code;

    ExportFileRuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
