/*
 * Tells whether a formula uses only spreadsheet functions, by delegating to TempFormulaUtil.
 */
package kd.fi.bcm.spread.datacollect;

import kd.fi.bcm.formplugin.template.multiview.TempFormulaUtil;

/**
 * 取数前对单元格公式的判断
 */
public class FormulaCheckModel {

    /** 公式是否只用 Excel 自己的函数（不含本系统的取数等函数） */
    public boolean isOnlyExcel(String formula) {
        return TempFormulaUtil.checkIsOnlyExcel(formula);
    }
}
