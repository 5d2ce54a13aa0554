/*
 * Models one sheet as a ragged list of rows, each a list of cells in which null marks an empty
 * position, plus a row header and a column header that move with row and column inserts and
 * deletes. getCell with create grows the row list and pads rows with nulls on demand, so the
 * table's shape follows whatever positions have been touched. Every iterator walks rows and then
 * columns in ascending order. Each Cell keeps its own row and column numbers, which insert, delete
 * and renumber rewrite to keep them equal to its position.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import kd.fi.bcm.spread.domain.Cell;

/**
 * 表格页：按行存放的单元格、行表头与列表头，以及挂在表格上的业务数据（userObject）
 */
public class Sheet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sheetName;
    private final List<List<Cell>> table = new ArrayList<>(16);
    private final Header rowHeader = new Header();
    private final Header colHeader = new Header();
    private final Map<String, Object> userObject = new HashMap<>(8);
    /** 不校验表格单元格数上限 */
    private boolean unCheckSize;

    public Sheet() {
    }

    public Sheet(String sheetName) {
        this.sheetName = sheetName;
    }

    public String getSheetName() {
        return sheetName;
    }

    public void setSheetName(String sheetName) {
        this.sheetName = sheetName;
    }

    public List<List<Cell>> getTable() {
        return table;
    }

    /**
     * 单元格，不存在时新建
     */
    public Cell getCell(int row, int col) {
        return getCell(row, col, true);
    }

    public Cell getCell(int row, Integer col) {
        return getCell(row, col.intValue(), true);
    }

    public Cell getCell(Integer row, Integer col) {
        return getCell(row.intValue(), col.intValue(), true);
    }

    public Cell getCell(Integer row, int col) {
        return getCell(row.intValue(), col, true);
    }

    /**
     * 单元格；不存在时 create 为 true 则新建，否则返回 null
     */
    public Cell getCell(int row, int col, boolean create) {
        // Negative coordinates return null even when create is true.
        if (row < 0 || col < 0) {
            return null;
        }
        if (row >= table.size()) {
            if (!create) {
                return null;
            }
            // Example: with 3 rows and row 5, rows 3 to 5 are appended empty. Row 5's list is then
            // padded with nulls up to col before the new cell goes at col.
            while (table.size() <= row) {
                table.add(new ArrayList<>(8));
            }
        }
        List<Cell> cells = table.get(row);
        Cell cell = col < cells.size() ? cells.get(col) : null;
        // An existing cell is returned as is; create only fills a missing or null position.
        if (cell == null && create) {
            while (cells.size() <= col) {
                cells.add(null);
            }
            cell = new Cell(row, col);
            cells.set(col, cell);
        }
        return cell;
    }

    public int getMaxRowCount() {
        return table.size();
    }

    /**
     * Rows can have different lengths, so the column count is the length of the longest row,
     * including trailing null padding.
     */
    public int getMaxColumnCount() {
        int max = 0;
        for (List<Cell> cells : table) {
            max = Math.max(max, cells.size());
        }
        return max;
    }

    public Header getRowHeader() {
        return rowHeader;
    }

    public Header getColHeader() {
        return colHeader;
    }

    public Header getHeader(boolean isRow) {
        return isRow ? rowHeader : colHeader;
    }

    /** 行表头的位置数，即数据区域之后的第一行 */
    public int getMaxRowHeaderSize() {
        return rowHeader.size();
    }

    /** 列表头的位置数，即数据区域之后的第一列 */
    public int getMaxColHeaderSize() {
        return colHeader.size();
    }

    /**
     * 在第 row 行处插入一行（原第 row 行及以下下移），行表头同步
     */
    public void insertRow(int row) {
        // Inserting at or beyond the last row leaves the table unchanged, since such rows are
        // created lazily anyway. The row header is still asked to insert and applies its own
        // bound.
        if (row < table.size()) {
            table.add(row, new ArrayList<>(8));
            // Cells below the new row still carry their old row numbers, so they are renumbered
            // from row onward.
            renumber(row);
        }
        rowHeader.insert(row);
    }

    public void delRow(int row) {
        if (row < table.size()) {
            table.remove(row);
            renumber(row);
        }
        rowHeader.remove(row);
    }

    /**
     * 在第 col 列处插入一列（原第 col 列及以右右移），列表头同步
     */
    public void insertColumn(int col) {
        for (List<Cell> cells : table) {
            if (col < cells.size()) {
                cells.add(col, null);
                // Only rows long enough to contain col are shifted. In each, the cells right of
                // the gap get their column number raised to match their new place.
                for (int c = col + 1; c < cells.size(); c++) {
                    if (cells.get(c) != null) {
                        cells.get(c).setCol(c);
                    }
                }
            }
        }
        colHeader.insert(col);
    }

    public void delColumn(int col) {
        for (List<Cell> cells : table) {
            if (col < cells.size()) {
                cells.remove(col);
                // After the removal every cell from col on sits one place left, so its column
                // number is reset to its index.
                for (int c = col; c < cells.size(); c++) {
                    if (cells.get(c) != null) {
                        cells.get(c).setCol(c);
                    }
                }
            }
        }
        colHeader.remove(col);
    }

    private void renumber(int fromRow) {
        for (int r = fromRow; r < table.size(); r++) {
            for (Cell cell : table.get(r)) {
                if (cell != null) {
                    cell.setRow(r);
                }
            }
        }
    }

    /**
     * 依次处理区域内（行列都含两端）已有的单元格
     */
    public void iteratorRangeCells(int fromRow, int endRow, int fromCol, int endCol, Consumer<Cell> consumer) {
        iteratorRangeByPredicateBreak(fromRow, endRow, fromCol, endCol, cell -> {
            consumer.accept(cell);
            return false;
        });
    }

    /**
     * 依次处理区域内已有的单元格，predicate 返回 true 时停止
     */
    public void iteratorRangeByPredicateBreak(int fromRow, int endRow, int fromCol, int endCol, Predicate<Cell> predicate) {
        // Start bounds below zero are clamped to zero, and the loops stop at the table's real
        // size, so end bounds may exceed the table. Example: rows 0..10 on a 3-row table visit
        // rows 0 to 2 only.
        for (int r = Math.max(fromRow, 0); r <= endRow && r < table.size(); r++) {
            List<Cell> cells = table.get(r);
            for (int c = Math.max(fromCol, 0); c <= endCol && c < cells.size(); c++) {
                Cell cell = cells.get(c);
                // Returning here leaves both loops, so no further cell is tested once the
                // predicate returns true.
                if (cell != null && predicate.test(cell)) {
                    return;
                }
            }
        }
    }

    /** 依次处理所有已有的单元格 */
    public void iteratorCells(Consumer<Cell> consumer) {
        // MAX_VALUE - 1 works as an open upper bound; the real limits come from the table-size
        // checks in the walk.
        iteratorRangeCells(0, Integer.MAX_VALUE - 1, 0, Integer.MAX_VALUE - 1, consumer);
    }

    /** 依次处理所有已有的单元格，predicate 返回 true 时停止 */
    public void iteratorCellsByPredicateBreak(Predicate<Cell> predicate) {
        iteratorRangeByPredicateBreak(0, Integer.MAX_VALUE - 1, 0, Integer.MAX_VALUE - 1, predicate);
    }

    /**
     * 依次处理区域内（行列都含两端）的每个位置：create 为 true 时没有的单元格先建出来；否则 withNull 为 true 时
     * 没有单元格的位置也处理（传入 null），为 false 时只处理已有的单元格
     */
    public void iteratorRangeCells(int fromRow, int endRow, int fromCol, int endCol, boolean create, boolean withNull, Consumer<Cell> consumer) {
        if (create || !withNull) {
            iteratorRangeCells(fromRow, endRow, fromCol, endCol, create, consumer);
            return;
        }
        // Here the loops are bounded only by endRow and endCol, not by the table size. The
        // consumer is called for every position of the rectangle, with null where no cell exists,
        // so the ends must be real limits.
        for (int r = Math.max(fromRow, 0); r <= endRow; r++) {
            for (int c = Math.max(fromCol, 0); c <= endCol; c++) {
                consumer.accept(getCell(r, c, false));
            }
        }
    }

    /**
     * 依次处理区域内（行列都含两端）的单元格；create 为 true 时区域内没有的单元格先建出来
     */
    public void iteratorRangeCells(int fromRow, int endRow, int fromCol, int endCol, boolean create, Consumer<Cell> consumer) {
        if (!create) {
            iteratorRangeCells(fromRow, endRow, fromCol, endCol, consumer);
            return;
        }
        // This is the same unbounded walk, but each missing position is created, so the table
        // grows to cover the whole rectangle.
        for (int r = Math.max(fromRow, 0); r <= endRow; r++) {
            for (int c = Math.max(fromCol, 0); c <= endCol; c++) {
                consumer.accept(getCell(r, c, true));
            }
        }
    }

    /** 依次处理区域内已有的单元格；range 为 null 时处理所有单元格 */
    public void iteratorRangeCells(kd.fi.bcm.common.util.RangeModel range, Consumer<Cell> consumer) {
        if (range == null) {
            iteratorCells(consumer);
        } else {
            // The range's Y values are rows and its X values are columns.
            iteratorRangeCells(range.getY_start(), range.getY_end(), range.getX_start(), range.getX_end(), consumer);
        }
    }

    /** 依次处理 fromRow..endRow 行（整行）的单元格 */
    public void iteratorRowRangeCells(int fromRow, int endRow, boolean create, Consumer<Cell> consumer) {
        // The column end comes from the longest row. On an empty table it is -1, so nothing is
        // visited.
        iteratorRangeCells(fromRow, endRow, 0, getMaxColumnCount() - 1, create, consumer);
    }

    /** 依次处理 fromCol..endCol 列（整列）的单元格 */
    public void iteratorColRangeCells(int fromCol, int endCol, boolean create, Consumer<Cell> consumer) {
        // On an empty table the row end is -1, so nothing is visited even with create.
        iteratorRangeCells(0, getMaxRowCount() - 1, fromCol, endCol, create, consumer);
    }

    /**
     * 清空单元格与行列表头（userObject 保留）
     */
    public void clear() {
        table.clear();
        rowHeader.clear();
        colHeader.clear();
    }

    public Map<String, Object> getUserObject() {
        return userObject;
    }

    public Object getUserObject(String key) {
        return userObject.get(key);
    }

    public void setUserObject(String key, Object value) {
        putUserObject(key, value);
    }

    public void putUserObject(String key, Object value) {
        userObject.put(key, value);
    }

    public boolean isUnCheckSize() {
        return unCheckSize;
    }

    public void setUnCheckSize(boolean unCheckSize) {
        this.unCheckSize = unCheckSize;
    }

    /** 第 row 行的单元格（按列，行内空着的位置补建单元格） */
    public List<Cell> getRow(int row) {
        // table.get throws IndexOutOfBoundsException when the row does not exist. Only null slots
        // within the row's current length are filled; the row is not extended to the longest row.
        // The returned list is the live row.
        List<Cell> cells = getTable().get(row);
        for (int c = 0; c < cells.size(); c++) {
            if (cells.get(c) == null) {
                getCell(row, c, true);
            }
        }
        return cells;
    }

    /** 第 row 行的单元格；create 为 true 时行不存在也建出，并补到表格的最大列数 */
    public List<Cell> getRow(int row, boolean create) {
        if (create) {
            // Every row gets at least column 0, so an empty table yields a one-cell row. Example:
            // with a longest row of 4 and row 7 missing, rows up to 7 are created and cells 0..3
            // of row 7 are built.
            int maxCol = getMaxColumnCount();
            for (int c = 0; c < Math.max(maxCol, 1); c++) {
                getCell(row, c, true);
            }
        }
        return getRow(row);
    }

    /** 第 row 行已有的单元格（不补建），行不存在时为 null */
    public List<Cell> getTableRow(int row) {
        return row < 0 || row >= table.size() ? null : table.get(row);
    }

    /**
     * 有值单元格的值（r, c, v）；withFormulaCell 为 false 时不含有公式的单元格（公式留在导出的模板中）
     */
    public List<Map<String, Object>> createClientValues_All(boolean withFormulaCell) {
        List<Map<String, Object>> values = new ArrayList<>(16);
        iteratorCells(cell -> {
            // Cells holding null are skipped. When withFormulaCell is false, cells with a formula
            // are left out even if they have a value.
            if (cell.getValue() != null && (withFormulaCell || !cell.hasFormula())) {
                Map<String, Object> e = new java.util.HashMap<>(3);
                e.put("r", cell.getRow());
                e.put("c", cell.getCol());
                e.put("v", cell.getValue());
                values.add(e);
            }
        });
        return values;
    }

    /** 底稿导出：全部有值单元格的当前值（r, c, v） */
    public List<Map<String, Object>> getCellValuesForWp() {
        return createClientValues_All(true);
    }

    /** 第 col 列已有的单元格（按行） */
    public List<Cell> getCol(int col) {
        List<Cell> cells = new ArrayList<>(table.size());
        // Only existing, non-null cells are added, so the list can be shorter than the row count
        // and holds no placeholders.
        iteratorRangeCells(0, table.size() - 1, col, col, cells::add);
        return cells;
    }
}
