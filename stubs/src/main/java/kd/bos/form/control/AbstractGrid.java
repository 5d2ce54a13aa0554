// Stand-in for the platform's AbstractGrid (kd.bos.form.control): a grid (entry or list): its state of selected and focused rows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public abstract class AbstractGrid extends Control {
    /** What the user has selected and focused in the grid. */
    public class GridState extends HashMap<String, Object> {
        private static final long serialVersionUID = 1L;

        GridState() {
            put("selRows", new ArrayList<>(Arrays.asList(Arrays.stream(selectedRowIndexes()).boxed().toArray())));
        }

        public int[] getSelectedRows() {
            return selectedRowIndexes();
        }

        public int getFocusRow() {
            return focusRowIndex();
        }

        public void setFocusRow(int row) {
            selectRows(new int[] {row}, row);
        }

        public int getPageRows() {
            return PAGE_ROWS;
        }

        /** The column filters the user set on the grid (serialized): none in the stand-in. */
        public String getColumnQFilter() {
            return null;
        }

        /** The sort the user chose on the grid's columns: none in the stand-in. */
        public String getSortInfo() {
            return null;
        }
    }

    public static final int PAGE_ROWS = 20;

    public GridState getEntryState() {
        return new GridState();
    }

    protected abstract int[] selectedRowIndexes();

    protected abstract int focusRowIndex();

    public abstract void selectRows(int[] rows, int focusRow);

    /**
     * This stub ignores the page index, whereas the platform's grid moves to that page.
     */
    public void setPageIndex(int pageIndex) {
    }
}
