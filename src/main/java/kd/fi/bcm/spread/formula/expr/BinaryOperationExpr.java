/*
 * Node for one operator with its left and right operands, also used for a unary sign by leaving
 * left null. toString writes the operator between the operands, bracketing any nested binary
 * operand that has a left side.
 */
package kd.fi.bcm.spread.formula.expr;

/**
 * 二元运算：左 运算符 右；一元正负号时左边为 null
 */
public class BinaryOperationExpr extends Expression {

    private static final long serialVersionUID = 1L;

    private final String operator;
    private final Expression left;
    private final Expression right;

    public BinaryOperationExpr(String operator, Expression left, Expression right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public Expression getLeft() {
        return left;
    }

    public Expression getRight() {
        return right;
    }

    @Override
    public String toString() {
        return (left == null ? "" : operand(left)) + operator + operand(right);
    }

    /**
     * Only nested nodes with a left operand get brackets: A1+B1+C1 prints as (A1+B1)+C1, while a
     * sign node prints bare, as in -A1*2.
     */
    private static String operand(Expression e) {
        if (e instanceof BinaryOperationExpr && ((BinaryOperationExpr) e).left != null) {
            return "(" + e + ")";
        }
        return String.valueOf(e);
    }
}
