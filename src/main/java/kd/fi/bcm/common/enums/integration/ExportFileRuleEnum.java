package kd.fi.bcm.common.enums.integration;

/**
 * 导出文件命名规则项
 */
public enum ExportFileRuleEnum {
    /** 方案名称 */
    SCHEMENAME("schemename");

    private final String code;

    ExportFileRuleEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
