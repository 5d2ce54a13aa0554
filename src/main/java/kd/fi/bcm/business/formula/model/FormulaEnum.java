/*
 * Functions of extended-data calculation formulas. Each constant carries the upper-case function
 * name that getCode returns for matching against formula text.
 */
package kd.fi.bcm.business.formula.model;

/**
 * 拓展数据（内部交易）计算公式的函数：编码为公式中的函数名（不分大小写）
 */
public enum FormulaEnum {

    /** 取表达式的值 */
    Esp("ESP"),
    /** 取拓展数据模型字段的值：GEV("模型编码@字段编码", ...) */
    Gev("GEV"),
    /** 取上年同期值 */
    Lyv("LYV"),
    /** 取买卖双方数据 */
    Dvb("DVB"),
    /** 取期间数 */
    Pn("PN");

    private final String code;

    FormulaEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
