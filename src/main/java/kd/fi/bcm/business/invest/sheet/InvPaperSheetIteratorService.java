/*
 * Locates the head, account and value cells of an investment sheet from three sheet user objects
 * (start row, start column, relation count), plus a head length derived from the sheet's version
 * setting. Each iteration method maps relation and account indexes to cells through the same
 * float-row or float-column arithmetic and hands the cells to a caller callback. getAccEnd decides
 * how far the account loops run, and the relation count decides how many relations are visited.
 */
package kd.fi.bcm.business.invest.sheet;

import java.util.function.Consumer;

import kd.fi.bcm.business.invest.function.QuadraConsumer;
import kd.fi.bcm.common.constant.invest.InvestConstant;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * 投资底稿表页的遍历。表头从 (startRow, startCol) 起：浮动列底稿中 startCol 列为表头名与拓展成员(项目)，
 * 其后第 i 列为第 i 条投资关系；浮动行底稿行列互换。一条投资关系的表头依次为所属组织、投资单位、被投资单位，
 * 2.0 版底稿(dimSetting_V2.0)再有股比类型，旧版底稿没有单独的股比类型格（股比类型记在所属组织格上）。
 * 表头之后为各项目，项目与投资关系相交处为值单元格。
 */
public class InvPaperSheetIteratorService {

    /**
     * Keys of sheet user objects that the sheet generator stores and this class only reads.
     */
    public static final String START_ROW = "startRow";
    public static final String START_COL = "startCol";
    public static final String RELATION_COUNT = "inv_relation_count";

    /** 一条投资关系的表头格与一个项目格 */
    @FunctionalInterface
    public interface HeadCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell);
    }

    /** 一条投资关系的表头格、一个项目格与两者相交的值单元格 */
    @FunctionalInterface
    public interface ValueCellConsumer {
        void accept(Cell rltCell, Cell orgCell, Cell shareholderCell, Cell investedCell, Cell accCell, Cell valueCell);
    }

    private final Sheet sheet;
    private final boolean floatRow;
    private final int startRow;
    private final int startCol;
    /**
     * Number of head cells per relation. When it is above 3, the cell at index 3 holds the
     * relation type; otherwise the organisation cell also carries it.
     */
    private final int headLength;

    public InvPaperSheetIteratorService(Sheet sheet, String spreadType) {
        this.sheet = sheet;
        // Any spreadType other than the float-row code, null included, is handled as a
        // float-column sheet.
        this.floatRow = InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(spreadType);
        Object row = sheet.getUserObject(START_ROW);
        Object col = sheet.getUserObject(START_COL);
        // A missing start position counts as 0.
        this.startRow = row == null ? 0 : ((Number) row).intValue();
        this.startCol = col == null ? 0 : ((Number) col).intValue();
        this.headLength = InvestConstant.getSheetHeadLength((String) sheet.getUserObject(InvestConstant.DIM_SETTING_V2));
    }

    public int getRelationCount() {
        Object count = sheet.getUserObject(RELATION_COUNT);
        return count == null ? 0 : ((Number) count).intValue();
    }

    /** 最后一个项目所在的行（浮动行底稿为列） */
    public int getAccEnd() {
        // Starts at the last head row (column) and scans each later one to the sheet's maximum,
        // keeping the last whose account cell has a value or any user object, so empty gaps do not
        // end the scan. Example: float column, startRow 2, headLength 4 gives end 5; if rows 6 and
        // 9 have content, the result is 9. With no content, the result is 5 and every account loop
        // runs zero times.
        int end = (floatRow ? startCol : startRow) + headLength - 1;
        int max = floatRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
        for (int i = end + 1; i < max; i++) {
            // This getCell overload can return null here, and that case is checked.
            Cell acc = floatRow ? sheet.getCell(startRow, i, false) : sheet.getCell(i, startCol, false);
            if (acc != null && (acc.getValue() != null || !acc.getUserObject().isEmpty())) {
                end = i;
            }
        }
        return end;
    }

    private Cell accCell(int index) {
        return floatRow ? sheet.getCell(startRow, index) : sheet.getCell(index, startCol);
    }

    /** 第 index 个表头格（0 起）在第 relation 条投资关系（1 起）上 */
    private Cell headCell(int relation, int index) {
        // Example: float column, startRow 2, startCol 1, relation 3, index 1 gives cell (3, 4).
        // Relation 0 is the column or row of head names.
        return floatRow ? sheet.getCell(startRow + relation, startCol + index) : sheet.getCell(startRow + index, startCol + relation);
    }

    private void acceptHead(int relation, QuadraConsumer<Cell, Cell, Cell, Cell> consumer) {
        Cell orgCell = headCell(relation, 0);
        // On older sheets the same organisation cell is passed twice, as the type cell and as the
        // organisation cell.
        Cell rltCell = headLength > 3 ? headCell(relation, 3) : orgCell;
        consumer.accept(rltCell, orgCell, headCell(relation, 1), headCell(relation, 2));
    }

    /** 各项目格 */
    public void iterationAccCell(Consumer<Cell> consumer) {
        int end = getAccEnd();
        for (int i = (floatRow ? startCol : startRow) + headLength; i <= end; i++) {
            consumer.accept(accCell(i));
        }
    }

    /** 各投资关系的表头格：股比类型、所属组织、投资单位、被投资单位 */
    public void iterationRelationCell(QuadraConsumer<Cell, Cell, Cell, Cell> consumer) {
        // Relations are numbered from 1, and the count is read again from the sheet on each pass.
        for (int relation = 1; relation <= getRelationCount(); relation++) {
            acceptHead(relation, consumer);
        }
    }

    /**
     * 单元格 (row, col) 所在投资关系的表头格与所在项目格：浮动列底稿按列定投资关系、按行定项目，浮动行底稿反之；
     * 不在投资关系上时不回调
     */
    public void findHeadCells(int row, int col, HeadCellConsumer consumer) {
        // Example: float column with startCol 1 and col 4 gives relation 3. Any column right of
        // startCol produces a relation; it is not compared with the relation count.
        int relation = floatRow ? row - startRow : col - startCol;
        if (relation < 1) {
            return;
        }
        Cell accCell = floatRow ? sheet.getCell(startRow, col) : sheet.getCell(row, startCol);
        acceptHead(relation, (rlt, org, shareholder, invested) -> consumer.accept(rlt, org, shareholder, invested, accCell));
    }

    /** 各投资关系与各项目相交的值单元格 */
    public void iterationValueCellAxis(ValueCellConsumer consumer) {
        // Both bounds are computed once for all relations. r is copied because the lambda needs an
        // effectively final value.
        int accStart = (floatRow ? startCol : startRow) + headLength;
        int accEnd = getAccEnd();
        for (int relation = 1; relation <= getRelationCount(); relation++) {
            int r = relation;
            acceptHead(relation, (rlt, org, shareholder, invested) -> {
                for (int i = accStart; i <= accEnd; i++) {
                    Cell value = floatRow ? sheet.getCell(startRow + r, i) : sheet.getCell(i, startCol + r);
                    consumer.accept(rlt, org, shareholder, invested, accCell(i), value);
                }
            });
        }
    }

    /**
     * 由模板的投资关系格（第一条投资关系上的表头与值单元格）浮动出来的区域：回调 (起始行, 起始列, 行数, 列数)，
     * 即模板格及其后各投资关系上的同一位置
     */
    public void newCellsFromCell(QuadraConsumer<Integer, Integer, Integer, Integer> consumer) {
        // Counts at least 1, so the template relation is covered even when no count is stored.
        // Example: float column, startRow 2, startCol 1, count 3: each row i from row 2 through
        // the account end, head rows included, yields (i, 2, 1, 3).
        int count = Math.max(getRelationCount(), 1);
        int end = getAccEnd();
        for (int i = floatRow ? startCol : startRow; i <= end; i++) {
            if (floatRow) {
                consumer.accept(startRow + 1, i, count, 1);
            } else {
                consumer.accept(i, startCol + 1, 1, count);
            }
        }
    }
}
