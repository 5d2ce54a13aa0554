package kd.fi.bcm.common.enums;

/**
 * Where a traced OLAP value came from (the "f" of a {@link kd.fi.bcm.business.integrationnew.model.DataTraceFrom}).
 * Values written by a data integration (DI) output are traced back to the DI source; all others are shown as
 * the formulas that produced them.
 */
public enum DataTraceSourceEnum {
    FORMULA("F", "公式取数"),
    DI_OUTPUT("DI", "数据集成输出"),
    MIDDLE_LIB("ML", "中间库");

    private final String code;
    private final String name;

    DataTraceSourceEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Short code as stored in the trace: "F", "DI" or "ML".
     */
    public String getCode() {
        return code;
    }

    public String getName() {
        // Plain text, not loaded through resources.
        return name;
    }
}
