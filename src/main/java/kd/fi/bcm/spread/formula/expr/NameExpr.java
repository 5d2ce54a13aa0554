/*
 * Leaf node that keeps its text as one unchanged string and gives it back from both getName and
 * toString.
 */
package kd.fi.bcm.spread.formula.expr;

/**
 * 名称、单元格引用或数字
 */
public class NameExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String name;

    public NameExpr(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
