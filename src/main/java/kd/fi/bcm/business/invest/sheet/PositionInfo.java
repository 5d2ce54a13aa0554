/*
 * Computes once, from sheet user objects and an InvPaperSheetIteratorService, the first row and
 * first column of the value area and its last row.
 */
package kd.fi.bcm.business.invest.sheet;

import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 投资底稿取数区域（值单元格）的位置：浮动列底稿从表头下、第一条投资关系列起，到最后一个项目行；浮动行底稿从第一条投资关系行、
 * 表头后的第一个项目列起，到最后一条投资关系行
 */
public class PositionInfo {

    private final int formulaStartRow;
    private final int formulaStartCol;
    private final int endRow;

    public PositionInfo(Sheet sheet, boolean isFloatRow) {
        InvPaperSheetIteratorService iterator = new InvPaperSheetIteratorService(sheet, isFloatRow
                ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode() : InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode());
        // Unlike the iterator, this does not default to 0, so both start position user objects
        // must be present.
        int startRow = ((Number) sheet.getUserObject(InvPaperSheetIteratorService.START_ROW)).intValue();
        int startCol = ((Number) sheet.getUserObject(InvPaperSheetIteratorService.START_COL)).intValue();
        int headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject(InvestConstant.DIM_SETTING_V2));
        if (isFloatRow) {
            formulaStartRow = startRow + 1;
            formulaStartCol = startCol + headLength;
            // Example: float row with startRow 2 and 3 relations gives value rows 3 to 5.
            endRow = startRow + iterator.getRelationCount();
        } else {
            // Example: float column with startRow 2 and headLength 4 gives first value row 6; the
            // last row is the last account row found by getAccEnd.
            formulaStartRow = startRow + headLength;
            formulaStartCol = startCol + 1;
            endRow = iterator.getAccEnd();
        }
    }

    public int formulaStartRow() {
        return formulaStartRow;
    }

    public int formulaStartCol() {
        return formulaStartCol;
    }

    public int endRow() {
        return endRow;
    }
}
