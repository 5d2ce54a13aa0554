/*
 * Holds the function prefix of each weave-info formula.
 */
package kd.fi.bcm.common.enums;

/**
 * 编制信息公式：单位、日期、币种；公式以这些函数名开头，如 unit(编制单位：)
 */
public enum WeaveInfoEnum {
    /** 编制单位 */
    UNIT("unit("),
    /** 编制日期 */
    DATE("date("),
    /** 币种 */
    CURRENCY("currency(");

    /**
     * Each prefix keeps its opening parenthesis, so "unit(" includes the bracket that the argument
     * text follows.
     */
    private final String formlua;

    WeaveInfoEnum(String formlua) {
        this.formlua = formlua;
    }

    /** 小写的公式前缀 */
    public String getFormlua() {
        return formlua;
    }
}
