// Stand-in for the platform's ISpreadAction (kd.bos.form.spread.event): the service of a page that handles its spreadsheet control's actions.
package kd.bos.form.spread.event;

public interface ISpreadAction {

    /** The user typed a value into a cell. */
    default void updateValue(int row, int col, Object value) {
    }

    /** The user selected a range of cells (both ends inclusive). */
    default void cellSelect(int startRow, int startCol, int endRow, int endCol) {
    }

    /** The user double-clicked a locked cell. */
    default void lockedCellDoubleClick(int row, int col) {
    }

    /** The user clicked the picker button of a cell. */
    default void f7Click(int row, int col) {
    }
}
