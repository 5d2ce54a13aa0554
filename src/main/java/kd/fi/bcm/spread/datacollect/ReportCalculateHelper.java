/*
 * Fills report-info formula cells on a sheet. The sheet is walked cell by cell; a cell counts only
 * if it has a formula, passes the caller's filter, and its outermost last function is newrptinfo.
 * Its value becomes the first argument plus a value looked up from the calculation context by the
 * second argument. Each filled cell is passed to the callback right after its value is set, and
 * its address is collected for the return list. Field lookup needs a CalContext; other contexts,
 * unknown heads or missing members give empty text.
 */
package kd.fi.bcm.spread.datacollect;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.business.formula.calculate.ctx.CalContext;
import kd.fi.bcm.business.formula.calculate.ctx.ICalContext;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;

/**
 * 表格上报表信息公式的计算：newrptinfo("文本", "字段") 的值为 文本 + 字段值，字段为 entity、fyear、period、scene、currency 的
 * number 或 name（取上下文中的成员），其他字段（如 template.data）为空串
 */
public class ReportCalculateHelper {

    private ReportCalculateHelper() {
    }

    /**
     * 计算表格中 filter 选中的公式单元格，每算完一个交给 single；返回算过的单元格地址（如 "B3"）
     */
    public static List<String> calculateSheet(Sheet sheet, ICalContext ctx, Predicate<Cell> filter, Consumer<Cell> single) {
        // Addresses are recorded in sheet iteration order.
        List<String> cellAxis = new java.util.ArrayList<>(16);
        sheet.iteratorCells(cell -> {
            // The filter is tested only on cells that have a formula.
            if (!cell.hasFormula() || !filter.test(cell)) {
                return;
            }
            FunctionExpr f = ExcelFormulaPaserHelper.getOuterLastFunction(cell.getFormula());
            if (f == null || !"newrptinfo".equalsIgnoreCase(f.getFuncionName())) {
                return;
            }
            List<?> params = f.getParameters();
            // Missing arguments become "", so newrptinfo() yields an empty value instead of
            // failing.
            String text = params.isEmpty() ? "" : unquote(params.get(0));
            String field = params.size() > 1 ? unquote(params.get(1)) : "";
            // setValue marks the cell changed. Example: newrptinfo("Org: ", "entity.number") with
            // entity E01 gives "Org: E01".
            cell.setValue(text + fieldValue(ctx, field));
            cellAxis.add(kd.fi.bcm.common.util.ExcelUtils.xy2Pos(cell.getCol(), cell.getRow()));
            // The callback runs after the value is written and the address recorded, so it sees
            // the final cell state.
            single.accept(cell);
        });
        return cellAxis;
    }

    private static String unquote(Object param) {
        // Removes every double quote, not only the outer pair.
        return String.valueOf(param).replace("\"", "");
    }

    private static String fieldValue(ICalContext context, String field) {
        int dot = field.indexOf('.');
        // A field without a dot, such as "entity", yields "".
        if (dot < 0 || !(context instanceof CalContext)) {
            return "";
        }
        CalContext ctx = (CalContext) context;
        // Split at the first dot: "entity.name" gives head "entity" and property "name";
        // "template.data" reaches the default branch.
        String head = field.substring(0, dot);
        String prop = field.substring(dot + 1);
        String dim;
        String number;
        switch (head) {
            case "entity":
                dim = "Entity";
                number = ctx.getEntity();
                break;
            case "fyear":
                dim = "Year";
                number = ctx.getYear();
                break;
            case "period":
                dim = "Period";
                number = ctx.getPeriod();
                break;
            case "scene":
                dim = "Scenario";
                number = ctx.getScenario();
                break;
            case "currency":
                dim = "Currency";
                number = ctx.getCurrency();
                break;
            default:
                return "";
        }
        // A context with no member for that dimension yields "", not "null".
        if (number == null) {
            return "";
        }
        // Any property other than "name", including "number", returns the member number.
        if ("name".equals(prop)) {
            IDNumberTreeNode node = MemberReader.findMemberByNumber(ctx.getModelNum(), dim, number);
            // If the member cannot be found, the number is shown instead of nothing.
            return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? number : node.getName();
        }
        return number;
    }
}
