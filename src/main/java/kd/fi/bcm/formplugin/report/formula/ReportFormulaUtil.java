/*
 * Static helpers for formulas that use only Excel's own functions. isOnlyExcel walks a parsed
 * expression tree and clears a shared flag when a listed function appears.
 * collectOriginFloatFormula records each floating base point's template-line formulas in the
 * sheet's user object. copyExcelInArea copies Excel-only formulas from the first line of each
 * floating range onto the following lines, shifting relative references through shiftRefs.
 * copyExcel runs that copy for all areas and then sends every Excel-only formula to the client
 * spread.
 */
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
        // Only function and binary-operation nodes are inspected; any other node type leaves the
        // flag as it was.
        if (ex instanceof FunctionExpr) {
            FunctionExpr f = (FunctionExpr) ex;
            // The method only ever sets false, so when nothing matches the caller's initial value
            // stands; after a match the parameters are not visited.
            if (excelNotSupportFormulas.stream().anyMatch(n -> n.equalsIgnoreCase(f.getFuncionName()))) {
                onlyExcel.set(false);
                return;
            }
            // Parameters are visited recursively, so a listed function nested inside another
            // function's argument also clears the flag.
            f.getParameters().forEach(p -> isOnlyExcel(excelNotSupportFormulas, onlyExcel, p));
        } else if (ex instanceof BinaryOperationExpr) {
            isOnlyExcel(excelNotSupportFormulas, onlyExcel, ((BinaryOperationExpr) ex).getLeft());
            isOnlyExcel(excelNotSupportFormulas, onlyExcel, ((BinaryOperationExpr) ex).getRight());
        }
    }
    /**
     * 浮动出来的行（列）沿用模板行（浮动范围的第一行、列）上只用 Excel 函数的公式，公式中的相对引用随行（列）平移；
     * onlyArea、onlyBasePoint 为 null 时处理全部区域、基点
     */
    public static void copyExcelInArea(kd.fi.bcm.spread.domain.view.SpreadManager sm,
            kd.fi.bcm.spread.domain.view.builder.PositionInfo onlyArea,
            kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo onlyBasePoint) {
        // Only the first sheet is read and written.
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            // Area and base point filters compare by identity, not by equality.
            if (onlyArea != null && onlyArea != ps) {
                continue;
            }
            for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp : ps.getBasePoints()) {
                if (onlyBasePoint != null && onlyBasePoint != bp) {
                    continue;
                }
                kd.fi.bcm.common.util.RangeModel range = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
                kd.fi.bcm.common.util.RangeModel area = new kd.fi.bcm.common.util.RangeModel(ps.getAreaRange());
                boolean col = bp.isDirectHoriz();
                // first/last bound the floating range on its own axis, and from/to span the area
                // on the other axis. Example: for a vertical base point with Y range 5..8 and area
                // X 0..3, the cells (5,0)..(5,3) are templates, each copied to (6,i), (7,i) and
                // (8,i) with offsets 1, 2 and 3.
                int first = col ? range.getX_start() : range.getY_start();
                int last = col ? range.getX_end() : range.getY_end();
                int from = col ? area.getY_start() : area.getX_start();
                int to = col ? area.getY_end() : area.getX_end();
                for (int i = from; i <= to; i++) {
                    kd.fi.bcm.spread.domain.Cell t = col ? sheet.getCell(i, first, false) : sheet.getCell(first, i, false);
                    // Template cells that are missing, have no formula, or use a non-Excel
                    // function are not copied.
                    if (t == null || !t.hasFormula()
                            || !kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil.checkIsOnlyExcel(t.getFormula())) {
                        continue;
                    }
                    for (int l = first + 1; l <= last; l++) {
                        kd.fi.bcm.spread.domain.Cell c = col ? sheet.getCell(i, l, true) : sheet.getCell(l, i, true);
                        // Any formula already on a target cell is overwritten. Example with offset
                        // 2: "=A5*$C$5+B$5" becomes "=A7*$C$5+B$5".
                        c.setFormula(shiftRefs(t.getFormula(), l - first, col));
                    }
                }
            }
        }
    }

    /** 同 copyExcelInArea(sm, null, null)，再把浮动出来的单元格上的公式发给前端表格（有前端时） */
    public static void copyExcel(kd.fi.bcm.spread.domain.view.SpreadManager sm, kd.bos.form.IClientViewProxy view, String spreadKey) {
        // The copy runs first so the settings collected below include the floated cells.
        copyExcelInArea(sm, null, null);
        List<java.util.Map<String, Object>> settings = new java.util.ArrayList<>();
        // Every cell of the first sheet with an Excel-only formula is sent, including template
        // cells and cells outside floating ranges.
        sm.getBook().getSheet(0).iteratorCells(c -> {
            if (c.hasFormula() && kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil.checkIsOnlyExcel(c.getFormula())) {
                java.util.Map<String, Object> one = new java.util.HashMap<>(2);
                one.put("address", c.getExcelAxis());
                one.put("formula", c.getFormula());
                settings.add(one);
            }
        });
        // Nothing is sent when no formula was collected or when there is no view.
        if (!settings.isEmpty() && view != null) {
            java.util.Map<String, Object> param = new java.util.HashMap<>(2);
            param.put("si", 0);
            param.put("setting", settings);
            kd.fi.bcm.formplugin.spread.SpreadClientInvoker.invokeSetFormulaMethod(view, spreadKey, java.util.Collections.singletonList(param));
        }
    }

    /** 浮动前记下各浮动基点模板行（列）上的公式：表页 userObject "originFloatFormula"（单元格地址 -> 公式） */
    public static void collectOriginFloatFormula(kd.fi.bcm.spread.domain.view.SpreadManager sm) {
        kd.fi.bcm.spread.domain.view.Sheet sheet = sm.getBook().getSheet(0);
        // Insertion order is kept; when two base points cover the same address, the later one's
        // formula replaces the earlier one.
        java.util.Map<String, String> formulas = new java.util.LinkedHashMap<>();
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
            for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp : ps.getBasePoints()) {
                kd.fi.bcm.common.util.RangeModel range = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
                int first = bp.isDirectHoriz() ? range.getX_start() : range.getY_start();
                // Scans the whole template column of a horizontal base point, or the whole
                // template row of a vertical one, with Integer.MAX_VALUE - 1 as the open end of
                // the scan.
                sheet.iteratorRangeCells(bp.isDirectHoriz() ? 0 : first, bp.isDirectHoriz() ? Integer.MAX_VALUE - 1 : first,
                        bp.isDirectHoriz() ? first : 0, bp.isDirectHoriz() ? first : Integer.MAX_VALUE - 1, c -> {
                            if (c.hasFormula()) {
                                formulas.put(c.getExcelAxis(), c.getFormula());
                            }
                        });
            }
        }
        // Any map stored earlier under this key is replaced.
        sheet.getUserObject().put("originFloatFormula", formulas);
    }

    /**
     * Matches an optional $, one to three uppercase letters, an optional $ and digits. The
     * lookahead rejects a match followed by another digit or by optional spaces and "(", so a name
     * such as LOG10( is not treated as a reference.
     */
    private static final java.util.regex.Pattern REF = java.util.regex.Pattern.compile("(\\$?)([A-Z]{1,3})(\\$?)([0-9]+)(?![0-9]|\\s*\\()");

    /** 公式中的相对单元格引用按行（col 为 false）或列平移 offset，带 $ 的不动 */
    private static String shiftRefs(String formula, int offset, boolean col) {
        // Group 1 is the column's $ and group 3 is the row's $; each is checked separately, so
        // mixed references shift only their unanchored part.
        java.util.regex.Matcher m = REF.matcher(formula);
        StringBuffer sb = new StringBuffer();
        // appendReplacement and appendTail copy the text between matches unchanged.
        while (m.find()) {
            String colPart = m.group(2);
            int row = Integer.parseInt(m.group(4));
            if (col && m.group(1).isEmpty()) {
                // The column letters are turned into an index through a dummy row 1, offset, and
                // turned back into letters.
                colPart = kd.fi.bcm.common.util.ExcelUtils.int2pos(kd.fi.bcm.common.util.ExcelUtils.pos2X(colPart + "1") + offset);
            }
            if (!col && m.group(3).isEmpty()) {
                row += offset;
            }
            // quoteReplacement keeps the $ signs in the rebuilt reference from being read as group
            // references.
            m.appendReplacement(sb, java.util.regex.Matcher.quoteReplacement(m.group(1) + colPart + m.group(3) + row));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
