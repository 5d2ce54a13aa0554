/*
 * Works on the tree entry treeentryentity of a form model, where each row has an id and a pid
 * linking it to its parent row. createTreeEntry clears and refills the entry from query rows and
 * returns the rows to collapse. insertTreeEntry adds loaded children under a row. focus returns
 * the ancestor row indexes needed to expand down to a row. Also supplies a sibling comparator and
 * the per-level member limit.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 树形分录工具
 */
public class TreeEntryEntityUtil {

    private TreeEntryEntityUtil() {
    }

    /**
     * 同级成员排序：按顺序号 dseq，再按编码
     */
    public static Comparator<DynamicObject> getSeqComparator() {
        // Ties on dseq are ordered by number.
        return Comparator.<DynamicObject>comparingInt(d -> d.getInt("dseq")).thenComparing(d -> d.getString("number"));
    }

    /**
     * 编码中是否含有数字
     */
    public static boolean isContainsNumber(String number) {
        return number != null && number.chars().anyMatch(Character::isDigit);
    }

    /**
     * 成员树一层最多展示的成员数(体系参数)，0 为不限
     */
    public static int getMaxCount(long modelId) {
        return kd.fi.bcm.common.util.BCMTreeUtils.getMaxCount(modelId);
    }

    /**
     * 树形分录(treeentryentity)中定位行的各级上级行号(按 pid 找)，用于展开到该行
     */
    public static int[] focus(kd.bos.entity.datamodel.IDataModel model, int focusRow) {
        kd.bos.dataentity.entity.DynamicObjectCollection rows = model.getEntryEntity("treeentryentity");
        java.util.List<Integer> expand = new java.util.ArrayList<>(8);
        // A row index beyond the entry size yields no ancestors.
        long pid = focusRow < rows.size() ? rows.get(focusRow).getLong("pid") : 0L;
        while (pid != 0L) {
            int parentRow = -1;
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).getLong("id") == pid) {
                    parentRow = i;
                    break;
                }
            }
            // Stops when a parent row is not loaded or was already seen, so a pid cycle cannot
            // loop forever.
            if (parentRow < 0 || expand.contains(parentRow)) {
                break;
            }
            // Inserting at 0 orders the result from the topmost ancestor down: for rows 0 -> 3 ->
            // 7, focusing 7 gives [0, 3].
            expand.add(0, parentRow);
            pid = rows.get(parentRow).getLong("pid");
        }
        return expand.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * 用查询出的行(按树的顺序)重建树形分录 treeentryentity，只取 properties 中的字段；
     * 返回级次不是 parentLevel 的非明细行(应收起的行)，expandAll 为 true 时不收起
     */
    public static int[] createTreeEntry(kd.bos.form.IFormView view, kd.bos.dataentity.entity.DynamicObjectCollection rows,
            java.util.List<String> properties, String parentLevel, boolean expandAll) {
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        // All existing rows are removed first, so the input rows must be in tree order, with
        // parents before children.
        model.deleteEntryData("treeentryentity");
        java.util.List<Integer> collapse = new java.util.ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            int index = model.createNewEntryRow("treeentryentity");
            copyRow(row, model.getEntryRowEntity("treeentryentity", index), properties);
            // Leaf rows and rows at parentLevel stay expanded; every other row index is returned
            // to be collapsed.
            if (!expandAll && !row.getBoolean("isleaf") && !parentLevel.equals(row.getString("level"))) {
                collapse.add(index);
            }
        }
        return collapse.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * 在行 rowKey(id 为 pid)之下插入其下级行；没有下级时返回 null，否则返回插入的行号
     */
    public static int[] insertTreeEntry(kd.bos.form.IFormView view, kd.bos.dataentity.entity.DynamicObjectCollection children,
            java.util.List<String> properties, int rowKey, long pid, boolean expandAll) {
        if (children == null || children.isEmpty()) {
            return null;
        }
        kd.bos.entity.datamodel.IDataModel model = view.getModel();
        int[] inserted = new int[children.size()];
        for (int i = 0; i < children.size(); i++) {
            // Children go right after rowKey in their given order, shifting later rows down; pid
            // is then set to the given parent id, whatever the source row holds.
            int index = model.insertEntryRow("treeentryentity", rowKey + 1 + i);
            DynamicObject target = model.getEntryRowEntity("treeentryentity", index);
            copyRow(children.get(i), target, properties);
            target.set("pid", pid);
            inserted[i] = index;
        }
        return inserted;
    }

    /**
     * Copies only properties declared on both the source and target types, so a property missing
     * on either side is skipped silently.
     */
    private static void copyRow(DynamicObject source, DynamicObject target, java.util.List<String> properties) {
        for (String p : properties) {
            if (target.getDataEntityType().getProperties().containsKey(p) && source.getDataEntityType().getProperties().containsKey(p)) {
                target.set(p, source.get(p));
            }
        }
    }
}
