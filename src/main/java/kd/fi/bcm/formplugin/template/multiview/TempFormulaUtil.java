/*
 * Helpers for template formulas and the front-end spreadsheet JSON. dealBase64Str strips a
 * "base64" prefix. dealSpreadJson writes cell formulas and lock flags under sheets, sheet name,
 * data, dataTable, row and column, creating any missing level through child. checkIsOnlyExcel
 * parses a formula and tests whether it avoids functions Excel does not support.
 */
package kd.fi.bcm.formplugin.template.multiview;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.fi.bcm.business.formula.register.FormulaRegister;
import kd.fi.bcm.formplugin.report.formula.ReportFormulaUtil;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;

/**
 * 模板公式的判断
 */
public class TempFormulaUtil {

    private TempFormulaUtil() {
    }

    /**
     * 单元格上的公式与锁定（userObject lock）写进前端表格 json 的表页 sheetName：dataTable 中行、列处的 formula 与
     * style.locked；json 不是表格 json 时原样返回
     */
    /** 前端压缩的表格 json 去掉 "base64" 前缀，得 base64 串 */
    public static String dealBase64Str(String spreadJson) {
        // Null, or text without the prefix, is returned unchanged; "base64abc" gives "abc".
        return spreadJson != null && spreadJson.startsWith("base64") ? spreadJson.substring("base64".length()) : spreadJson;
    }

    public static String dealSpreadJson(java.util.List<kd.fi.bcm.spread.domain.Cell> cells, String sheetName, String json) {
        com.alibaba.fastjson.JSONObject spread;
        try {
            spread = com.alibaba.fastjson.JSONObject.parseObject(json);
        } catch (RuntimeException e) {
            // Text that fastjson cannot parse is handed back as it came.
            return json;
        }
        if (spread == null || cells == null || cells.isEmpty()) {
            return json;
        }
        com.alibaba.fastjson.JSONObject sheets = child(spread, "sheets");
        com.alibaba.fastjson.JSONObject table = child(child(child(sheets, sheetName), "data"), "dataTable");
        for (kd.fi.bcm.spread.domain.Cell cell : cells) {
            // Row and column become string keys, so the cell at row 3, column 2 is written at
            // dataTable."3"."2".
            com.alibaba.fastjson.JSONObject c = child(child(table, String.valueOf(cell.getRow())), String.valueOf(cell.getCol()));
            if (cell.hasFormula()) {
                // A leading "=" is dropped, so "=SUM(A1:A2)" is stored as "SUM(A1:A2)".
                c.put("formula", cell.getFormula().startsWith("=") ? cell.getFormula().substring(1) : cell.getFormula());
            }
            if (cell.getUserObject("lock") != null) {
                // Locked is true for Boolean.TRUE or for any object whose string form is "true";
                // any other non-null value, such as "yes", stores false.
                child(c, "style").put("locked", Boolean.TRUE.equals(cell.getUserObject("lock")) || "true".equals(String.valueOf(cell.getUserObject("lock"))));
            }
        }
        return spread.toJSONString();
    }

    /**
     * Returns the object under key, adding an empty one first when it is absent, so the path
     * exists afterwards.
     */
    private static com.alibaba.fastjson.JSONObject child(com.alibaba.fastjson.JSONObject parent, String key) {
        com.alibaba.fastjson.JSONObject c = parent.getJSONObject(key);
        if (c == null) {
            c = new com.alibaba.fastjson.JSONObject();
            parent.put(key, c);
        }
        return c;
    }

    /**
     * 公式是否只用 Excel 自己的函数（不含本系统的取数等函数）；空公式或解析不了的公式为 false
     */
    public static boolean checkIsOnlyExcel(String formula) {
        if (formula == null || formula.trim().isEmpty()) {
            return false;
        }
        // Starts as true, so a formula in which isOnlyExcel never clears the flag counts as
        // Excel-only.
        AtomicBoolean onlyExcel = new AtomicBoolean(true);
        try {
            ReportFormulaUtil.isOnlyExcel(FormulaRegister.getExcelNotSupportFormulas(), onlyExcel,
                    ExcelFormulaPaserHelper.parse(formula));
        } catch (RuntimeException e) {
            // A formula that fails to parse or check is treated as not Excel-only.
            return false;
        }
        return onlyExcel.get();
    }
}
