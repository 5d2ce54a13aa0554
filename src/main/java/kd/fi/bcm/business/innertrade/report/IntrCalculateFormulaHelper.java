/*
 * Walks a formula expression tree bottom-up, so the caller's visitor sees each node only after its
 * children have been handled. Function-call parameters are replaced in place in the parameter
 * list. A binary operation is rebuilt only when an operand changed, so an untouched subtree keeps
 * its identity.
 */
package kd.fi.bcm.business.innertrade.report;

import java.util.List;
import java.util.function.Function;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 内部交易计算公式帮助类
 */
public class IntrCalculateFormulaHelper {

    private IntrCalculateFormulaHelper() {
    }

    /**
     * 遍历表达式树：先处理下级（函数参数、运算数），再把节点交给 visitor，返回 visitor 给出的节点；
     * 函数参数以 visitor 的返回值代替，运算式的运算数有替换时重建运算式
     */
    public static Expression walkExpress(Expression expr, Function<Expression, Expression> visitor) {
        if (expr instanceof FunctionExpr) {
            List<Object> params = ((FunctionExpr) expr).getParameters();
            for (int i = 0; i < params.size(); i++) {
                if (params.get(i) instanceof Expression) {
                    params.set(i, walkExpress((Expression) params.get(i), visitor));
                }
            }
        } else if (expr instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) expr;
            // A missing left operand stays null and is not walked. The right operand is always
            // walked.
            Expression left = b.getLeft() == null ? null : walkExpress(b.getLeft(), visitor);
            Expression right = walkExpress(b.getRight(), visitor);
            // This is a reference comparison. A new node is built only when the visitor returned a
            // different object for one side, so the original operation object is never modified.
            if (left != b.getLeft() || right != b.getRight()) {
                expr = new BinaryOperationExpr(b.getOperator(), left, right);
            }
        }
        return visitor.apply(expr);
    }
}
