/*
 * Rebuilds or extends a tree-shaped form entry from member records. newTreeEntry clears the entry,
 * groups members under their parents, orders them depth-first from the roots and writes them in
 * one batch. insertTreeEntry adds rows only for members not already shown, placed directly after
 * an expanded row. Both paths copy each member through fill, which sets id, pid, group flag,
 * storage type and the requested properties.
 */
package kd.fi.bcm.formplugin.dimension.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 成员树形分录(treeentryentity)：每行 id、pid(上级成员 id，根为 0)、isgroupnode(非末级)、storageType 与显示属性
 */
public class TreeEntryNewUtil {

    public static final String TREE_ENTRY = "treeentryentity";

    private TreeEntryNewUtil() {
    }

    /**
     * 重建分录：上级不在成员中的为根，各成员紧跟在其上级之后(深度优先，保持查询顺序)
     */
    public static void newTreeEntry(IDataModel model, DynamicObjectCollection members, List<String> properties) {
        // Existing rows are removed first, so the batch written by writeRows starts at row index
        // 0, which is the `from` value passed below.
        model.deleteEntryData(TREE_ENTRY);
        // LinkedHashMap keeps parent groups in first-seen order, and each child list keeps the
        // order of the query result.
        Map<Long, List<DynamicObject>> children = new LinkedHashMap<>(16);
        Set<Long> ids = new HashSet<>(members.size());
        members.forEach(m -> ids.add(m.getLong("id")));
        List<DynamicObject> roots = new ArrayList<>(4);
        for (DynamicObject member : members) {
            long parent = member.getLong("parent");
            // A member becomes a root when its parent is not among the members or is itself; e.g.
            // members 1 (parent 0), 2 (parent 1) and 3 (parent 9) give roots 1 and 3, with 2
            // placed under 1.
            if (ids.contains(parent) && parent != member.getLong("id")) {
                children.computeIfAbsent(parent, k -> new ArrayList<>()).add(member);
            } else {
                roots.add(member);
            }
        }
        List<DynamicObject> ordered = new ArrayList<>(members.size());
        // Each root gets a fresh set, so the recursion for one root never sees the ids visited
        // under another.
        roots.forEach(r -> addWithChildren(r, children, ordered, new HashSet<>()));
        writeRows(model, ordered, properties, 0);
    }

    /**
     * Appends the member, then its children recursively in list order, so every member directly
     * follows its parent's subtree start; the set is never cleared, so an id already written under
     * this root is skipped and a parent loop stops.
     */
    private static void addWithChildren(DynamicObject member, Map<Long, List<DynamicObject>> children, List<DynamicObject> ordered, Set<Long> path) {
        if (!path.add(member.getLong("id"))) {
            return;
        }
        ordered.add(member);
        // Leaves have no entry in the map and fall back to an empty list.
        for (DynamicObject child : children.getOrDefault(member.getLong("id"), new ArrayList<>(0))) {
            addWithChildren(child, children, ordered, path);
        }
    }

    /**
     * 展开一行时插入其下级：members 为该成员及其下级，已在分录中的成员(含该成员)不再插入；插在该行之后
     */
    public static void insertTreeEntry(IDataModel model, DynamicObjectCollection members, List<String> properties, int rowKey,
                                       long parentId, String storageType, String entityName) {
        // Ids of rows already in the entry, including the expanded member itself, so expanding the
        // same node again adds nothing.
        Set<Long> present = new HashSet<>(16);
        for (DynamicObject row : model.getEntryEntity(TREE_ENTRY)) {
            present.add(row.getLong("id"));
        }
        List<DynamicObject> newChildren = new ArrayList<>(members.size());
        for (DynamicObject member : members) {
            if (!present.contains(member.getLong("id"))) {
                newChildren.add(member);
            }
        }
        // New rows go below rowKey one after another in the members' order; each gets parentId as
        // pid, whatever the member's own parent field holds.
        int at = rowKey + 1;
        for (DynamicObject child : newChildren) {
            // A blank row object of the entry's type is created, then filled after it is placed in
            // the entry.
            DynamicObject row = new DynamicObject(model.getEntryEntity(TREE_ENTRY).getDynamicObjectType());
            model.createNewEntryRow(TREE_ENTRY, at, row);
            fill(row, child, properties, parentId);
            at++;
        }
    }

    private static void writeRows(IDataModel model, List<DynamicObject> members, List<String> properties, int from) {
        if (members.isEmpty()) {
            return;
        }
        // Appends members.size() rows; member i fills row from + i.
        model.batchCreateNewEntryRow(TREE_ENTRY, members.size());
        Set<Long> ids = new HashSet<>(members.size());
        members.forEach(m -> ids.add(m.getLong("id")));
        for (int i = 0; i < members.size(); i++) {
            DynamicObject member = members.get(i);
            long parent = member.getLong("parent");
            // Same root rule as newTreeEntry, so every root row gets pid 0 and the tree control
            // sees it as top level.
            long pid = ids.contains(parent) && parent != member.getLong("id") ? parent : 0L;
            fill(model.getEntryRowEntity(TREE_ENTRY, from + i), member, properties, pid);
        }
    }

    private static void fill(DynamicObject row, DynamicObject member, List<String> properties, long parentId) {
        row.set("id", member.getLong("id"));
        row.set("pid", parentId);
        // isgroupnode is the negation of the member's isleaf flag.
        row.set("isgroupnode", !member.getBoolean("isleaf"));
        row.set("storageType", member.getString("storageType"));
        // Each display property is copied under the same field name it has on the member.
        for (String property : properties) {
            row.set(property, member.get(property));
        }
    }
}
