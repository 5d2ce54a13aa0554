/*
 * Checks whether a formula uses only spreadsheet functions, by delegating to TempFormulaUtil.
 */
package kd.fi.bcm.spread.datacollect;

import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;

/**
 * 单元格公式检查
 */
public class FormulaChecker {

    /** 公式是否只用 Excel 自己的函数 */
    public boolean checkIsOnlyExcel(String formula) {
        return TempFormulaUtil.checkIsOnlyExcel(formula);
    }
}
