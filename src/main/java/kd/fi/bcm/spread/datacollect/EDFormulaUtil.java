/*
 * Finds the cell whose amount unit an XSUM formula follows. The check goes in three steps: a cheap
 * text test on the formula, then a parse of its outermost last function, then a match of the first
 * argument against an A1-style cell reference. Any step that fails gives null. Only the first
 * sheet is searched.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.List;
import java.util.regex.Pattern;

import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 扩展数据公式：XSUM(单元格, ...) 对扩展数据按单元格的维度汇总，其金额单位随所引用的单元格
 */
public class EDFormulaUtil {

    /**
     * One to three letters then digits, each optionally preceded by "$", for example "$AB$12".
     */
    private static final Pattern CELL_REF = Pattern.compile("\\$?[A-Za-z]{1,3}\\$?[0-9]+");

    private EDFormulaUtil() {
    }

    /** XSUM 公式单元格所引用（决定金额单位）的单元格；不是 XSUM 公式或引用不是单元格时为 null */
    public static Cell getXSumCellUnitCell(SpreadManager sm, Cell cell) {
        // A leading "=" and case are ignored, so "=Xsum(...)" passes this pre-check before the
        // costlier parse.
        if (!cell.hasFormula() || !cell.getFormula().trim().replaceFirst("^=", "").toLowerCase().startsWith("xsum")) {
            return null;
        }
        FunctionExpr f;
        // A formula the parser cannot read is treated as not XSUM rather than failing the caller.
        try {
            f = ExcelFormulaPaserHelper.getOuterLastFunction(cell.getFormula());
        } catch (RuntimeException e) {
            return null;
        }
        if (f == null || !"xsum".equalsIgnoreCase(f.getFuncionName())) {
            return null;
        }
        List<Object> params = f.getParameters();
        // "$" is stripped so absolute and relative references resolve alike; for example "$B$3"
        // becomes "B3". No arguments gives "", which then fails the match.
        String ref = params.isEmpty() ? "" : String.valueOf(params.get(0)).replace("$", "");
        if (!CELL_REF.matcher(ref).matches()) {
            return null;
        }
        return sm.getBook().getSheet(0).getCell(ExcelUtils.pos2Y(ref), ExcelUtils.pos2X(ref));
    }
}
