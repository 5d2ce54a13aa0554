package kd.fi.bcm.formplugin.report.formula;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 报表公式的判断
 */
public class ReportFormulaUtil {

    private ReportFormulaUtil() {
    }

    /**
     * 公式是否只用 Excel 自己的函数：表达式树中（含函数参数）有 excelNotSupportFormulas 中的函数（不分大小写）时
     * 把 onlyExcel 置为 false
     */
    public static void isOnlyExcel(List<String> excelNotSupportFormulas, AtomicBoolean onlyExcel, Object ex) {
        if (ex instanceof FunctionExpr) {
            FunctionExpr f = (FunctionExpr) ex;
            if (excelNotSupportFormulas.stream().anyMatch(n -> n.equalsIgnoreCase(f.getFuncionName()))) {
                onlyExcel.set(false);
                return;
            }
            f.getParameters().forEach(p -> isOnlyExcel(excelNotSupportFormulas, onlyExcel, p));
        } else if (ex instanceof BinaryOperationExpr) {
            isOnlyExcel(excelNotSupportFormulas, onlyExcel, ((BinaryOperationExpr) ex).getLeft());
            isOnlyExcel(excelNotSupportFormulas, onlyExcel, ((BinaryOperationExpr) ex).getRight());
        }
    }
}
