/*
 * Holds the start and end corners of the current selection, which cannot change after
 * construction, plus an optional list of separate selection maps. Helpers format the range and
 * tell whether more than one cell is selected.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 表格上当前选中的区域：起止行列（含两端）；多选时 selections 为各选区（row, col, rowCount, colCount）
 */
public class SpreadSelector implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private List<Map<String, Integer>> selections;

    public SpreadSelector(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public int getStartRow() {
        return startRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public int getEndRow() {
        return endRow;
    }

    public int getEndCol() {
        return endCol;
    }

    public List<Map<String, Integer>> getSelections() {
        return selections;
    }

    public void setSelections(List<Map<String, Integer>> selections) {
        this.selections = selections;
    }

    /** 选区的位置（如 B3:D5） */
    public String getRangePosition() {
        // ExcelUtils.xy2Pos takes the column first and the row second.
        return kd.fi.bcm.common.util.ExcelUtils.xy2Pos(startCol, startRow) + ":" + kd.fi.bcm.common.util.ExcelUtils.xy2Pos(endCol, endRow);
    }

    /** 选中了不止一个单元格 */
    public boolean isMultiSelectCells() {
        // True for a rectangle larger than one cell, or for two or more separate selections even
        // when the first is a single cell. A null selections list counts as none.
        return startRow != endRow || startCol != endCol || (selections != null && selections.size() > 1);
    }

    @Override
    public String toString() {
        return "(" + startRow + "," + startCol + ")-(" + endRow + "," + endCol + ")";
    }
}
