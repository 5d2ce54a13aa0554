/*
 * Sorts a selection's cells into four lists, one per category. The caller decides a cell's
 * category by which add method it calls. Each list is created on its first add, so its getter
 * returns null until then.
 */
package kd.fi.bcm.formplugin.report.model;

import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.spread.domain.Cell;

/**
 * 选中区域的单元格分类：拓展区单元格、有公式且未锁定的单元格、已锁定公式取数的单元格、其余单元格。
 * 某类没有单元格时取到 null。
 */
public class SelectCell {

    private List<Cell> extSelectCell;
    private List<Cell> selectCellWithFormulaWithoutLock;
    private List<Cell> selectOtherCell;
    private List<Cell> lockFormulaCell;

    /**
     * Reuses the existing list or creates a new one, and returns it so the caller can assign it
     * back to the field.
     */
    private static List<Cell> add(List<Cell> list, Cell cell) {
        List<Cell> l = list == null ? new ArrayList<>() : list;
        l.add(cell);
        return l;
    }

    public void addExtCell(Cell cell) {
        extSelectCell = add(extSelectCell, cell);
    }

    public void addCellWithFormulaWithoutLock(Cell cell) {
        selectCellWithFormulaWithoutLock = add(selectCellWithFormulaWithoutLock, cell);
    }

    public void addOtherCell(Cell cell) {
        selectOtherCell = add(selectOtherCell, cell);
    }

    public void addLockFormulaCell(Cell cell) {
        lockFormulaCell = add(lockFormulaCell, cell);
    }

    /**
     * The getters return the live lists, so changes made through them are visible here.
     */
    public List<Cell> getExtSelectCell() {
        return extSelectCell;
    }

    public List<Cell> getSelectCellWithFormulaWithoutLock() {
        return selectCellWithFormulaWithoutLock;
    }

    public List<Cell> getSelectOtherCell() {
        return selectOtherCell;
    }

    public List<Cell> getLockFormulaCell() {
        return lockFormulaCell;
    }
}
