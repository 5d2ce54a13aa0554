// Stand-in for the platform's TreeEntryGrid (kd.bos.form.control): an entry grid shown as a tree; expanding and collapsing rows.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expanded = new LinkedHashSet<>();

    public void setCollapse(boolean collapse) {
        if (collapse) {
            expanded.clear();
        }
    }

    public void expandOne(int row) {
        expanded.add(row);
    }

    public void expandOne(int[] rows) {
        for (int r : rows) {
            expanded.add(r);
        }
    }

    public void collapse(int row) {
        expanded.remove(row);
    }

    public void collapse(int[] rows) {
        for (int r : rows) {
            expanded.remove(r);
        }
    }

    public void collapseOne(int[] rows) {
        collapse(rows);
    }

    public Object getExpandNodes() {
        return expanded.stream().mapToInt(Integer::intValue).toArray();
    }

    public void focusCell(int row, String fieldKey) {
        selectRows(new int[] {row}, row);
    }
}
