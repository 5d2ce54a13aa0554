/*
 * Lists client spreadsheet actions, from cell selection and value updates to row, column and
 * copied-cell changes.
 */
package kd.fi.bcm.spread.domain.view.event;

/**
 * 表格客户端事件
 */
public class EventConstant {

    /**
     * Only the nested enum is used, so the holder is never created.
     */
    private EventConstant() {
    }

    public enum ActionName {
        CELL_SELECT,
        UPDATE_VALUE,
        UPDATE_MULVALUE,
        ADD_ROW,
        ADD_COL,
        REMOVE_ROW,
        REMOVE_COL,
        INSERT_COPIED_CELL
    }
}
