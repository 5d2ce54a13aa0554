/*
 * Static helpers that cannot be instantiated: one turns formula parameters into text, the other
 * builds function call expressions.
 */
package kd.fi.bcm.business.invest.sheet.formula;

import java.util.ArrayList;
import java.util.Arrays;

import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;

/**
 * 投资公式的解析与生成
 */
public class InvestFormulaParseHelper {

    private InvestFormulaParseHelper() {
    }

    /**
     * 公式参数的文本：字符串常量取其内容，其他表达式取公式文本
     */
    public static String handelParam(Object param) {
        if (param instanceof StringExpr) {
            return ((StringExpr) param).getValue();
        }
        // null gives an empty string. Other objects give their toString text with surrounding
        // whitespace trimmed, while a string constant's value is returned untrimmed.
        return param == null ? "" : param.toString().trim();
    }

    /**
     * 生成函数调用表达式，如 V("E.C01","A.1122")
     */
    public static FunctionExpr createFunctionExpr(String funcName, Object[] params) {
        // The array is copied into a new mutable list, so later changes to the array do not reach
        // the expression.
        return new FunctionExpr(funcName, new ArrayList<>(Arrays.asList(params)));
    }
}
