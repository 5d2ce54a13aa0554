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

    /** The ids (as text) of the expanded rows. */
    public Object getExpandNodes() {
        java.util.List<String> ids = new java.util.ArrayList<>();
        for (int r : expanded) {
            kd.bos.dataentity.entity.DynamicObject row = getModel().getEntryRowEntity(getEntryKey(), r);
            if (row != null) {
                ids.add(row.getString("id"));
            }
        }
        return ids;
    }

    public void focusCell(int row, String fieldKey) {
        selectRows(new int[] {row}, row);
    }

    private final java.util.List<kd.bos.form.control.events.TreeNodeQueryListener> treeNodeQueryListeners = new java.util.ArrayList<>();

    /** A listener that loads a row's children when the row is clicked to expand (lazy tree). */
    public void addCellClickListener(kd.bos.form.control.events.TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    /** Expanding a row: the tree-node query listeners load its children (node id = the row's id). */
    public void queryTreeNodeChildren(int row, Object nodeId) {
        kd.bos.form.control.events.TreeNodeEvent evt = new kd.bos.form.control.events.TreeNodeEvent(this, null, nodeId, row);
        for (kd.bos.form.control.events.TreeNodeQueryListener l : new java.util.ArrayList<>(treeNodeQueryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }
}
