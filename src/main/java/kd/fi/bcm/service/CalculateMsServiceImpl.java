/*
 * Evaluates each formula separately by parsing it into an expression tree and folding it with
 * BigDecimal. The args JSON is not read. Any unsupported node or a division by zero throws, which
 * aborts the whole call.
 */
package kd.fi.bcm.service;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.NameExpr;

/**
 * 公式计算服务：formulas 为 {key: 公式} 的 JSON，args 为上下文（model、fy、period）的 JSON；
 * 返回 {key: {"v": 值}} 的 JSON。这里计算数字与 + - * / 括号组成的算式，其余公式提示不支持
 */
public class CalculateMsServiceImpl {

    public String calculateFormulas(String formulasJson, String argsJson) {
        Map<String, String> formulas = JSON.parseObject(formulasJson, Map.class);
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : formulas.entrySet()) {
            BigDecimal v = eval(ExcelFormulaPaserHelper.parse(f.getValue()), f.getValue());
            // Trailing zeros are dropped and plain notation is kept, so 2.50 gives "2.5" and 1E+2
            // gives "100".
            result.put(f.getKey(), MapInitHelper.ofMap("v", v.stripTrailingZeros().toPlainString()));
        }
        return JSON.toJSONString(result);
    }

    private static BigDecimal eval(Expression e, String formula) {
        // Only unsigned decimal literals such as 12 or 3.5 count as numbers here.
        if (e instanceof NameExpr && ((NameExpr) e).getName().matches("\\d+(\\.\\d+)?")) {
            return new BigDecimal(((NameExpr) e).getName());
        }
        if (e instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) e;
            // The right side is evaluated first; a missing left operand counts as zero, so the
            // node evaluates as 0 op right.
            BigDecimal right = eval(b.getRight(), formula);
            BigDecimal left = b.getLeft() == null ? BigDecimal.ZERO : eval(b.getLeft(), formula);
            switch (b.getOperator()) {
                case "+":
                    return left.add(right);
                case "-":
                    return left.subtract(right);
                case "*":
                    return left.multiply(right);
                case "/":
                    if (right.signum() == 0) {
                        throw new KDBizException("formula: division by zero in " + formula);
                    }
                    // Division keeps 16 significant digits, so 1/3 gives 0.3333333333333333.
                    return left.divide(right, MathContext.DECIMAL64);
                default:
                    break;
            }
        }
        // Names, functions and any other operators end here.
        throw new KDBizException("formula: not supported here: " + e + " in " + formula);
    }
}
