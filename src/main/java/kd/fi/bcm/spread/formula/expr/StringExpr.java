/*
 * Leaf node for a string literal, holding the text without its surrounding quotes.
 */
package kd.fi.bcm.spread.formula.expr;

/**
 * 字符串常量："文本"
 */
public class StringExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String value;

    public StringExpr(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        // Doubles embedded double quotes, so the value a"b prints as "a""b", which the parser
        // reads back as a"b.
        return "\"" + value.replace("\"", "\"\"") + "\"";
    }
}
