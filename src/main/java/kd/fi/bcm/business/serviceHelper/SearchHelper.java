/*
 * Searches a list of tree members and rebuilds a tree entry grid from them. getSearchItemId
 * matches member numbers and names against the text, and getOrgParentNodeList walks one member's
 * parent chain upward through repeated single-row queries. fillTreeEntryEntityUserSeq groups the
 * members by parent and orders them depth-first from a given root. It then creates the entry rows
 * in one batch and writes id, pid, the group flag and the copied properties into each row. It
 * returns the row index of the focused member.
 */
package kd.fi.bcm.business.serviceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成员树形分录的搜索：找出编码或名称含搜索文本的成员，把定位成员及其上级的同级成员填入分录(treeentryentity)
 */
public class SearchHelper {

    private static final String TREE_ENTRY = "treeentryentity";

    private SearchHelper() {
    }

    /**
     * 编码或名称含文本(不分大小写)的成员：成员在列表中的位置 -> 成员 id；rootParentId 为根的上级，不参与匹配
     */
    public static TreeMap<Integer, Long> getSearchItemId(String text, DynamicObjectCollection members, long rootParentId) {
        TreeMap<Integer, Long> found = new TreeMap<>();
        // Both sides are lower-cased with the English locale, so the match does not depend on the
        // server's default locale.
        String lower = text == null ? "" : text.toLowerCase(Locale.ENGLISH);
        // Keys are positions in members, and the TreeMap keeps them ascending, so its first entry
        // is the earliest match in list order.
        for (int i = 0; i < members.size(); i++) {
            DynamicObject member = members.get(i);
            if (member.getLong("id") == rootParentId) {
                continue;
            }
            String number = member.getString("number");
            String name = member.getString("name");
            if ((number != null && number.toLowerCase(Locale.ENGLISH).contains(lower))
                    || (name != null && name.toLowerCase(Locale.ENGLISH).contains(lower))) {
                found.put(i, member.getLong("id"));
            }
        }
        return found;
    }

    /**
     * 成员的各级上级 id(近到远)，可继续添加
     */
    public static List<String> getOrgParentNodeList(String modelId, String dimensionId, String memberId, String entityName) {
        List<String> parents = new ArrayList<>(8);
        DynamicObject member = QueryServiceHelper.queryOne(entityName, "parent", new QFilter("id", "=", Long.valueOf(memberId)).toArray());
        // The walk stops at a parent of 0, at a missing row, or at a parent already recorded, so a
        // loop in the parent links cannot run forever; for example, member 9 under 5, 5 under 2
        // and 2 under 0 gives ["5", "2"].
        while (member != null && member.getLong("parent") != 0L && !parents.contains(member.getString("parent"))) {
            parents.add(member.getString("parent"));
            member = QueryServiceHelper.queryOne(entityName, "parent", new QFilter("id", "=", member.getLong("parent")).toArray());
        }
        return parents;
    }

    /**
     * 按树的顺序(上级在前，同级按查询顺序)填入分录：id、pid、isgroupnode(在 storeParents 中即有下级)与属性；返回定位成员的行号
     */
    public static int fillTreeEntryEntityUserSeq(IDataModel model, DynamicObjectCollection members, List<String> properties,
                                                 String focusId, long rootParentId, Set<Long> storeParents) {
        // Members are grouped by parent id, and each group keeps the order the members had in the
        // list.
        Map<Long, List<DynamicObject>> children = new HashMap<>(16);
        for (DynamicObject member : members) {
            children.computeIfAbsent(member.getLong("parent"), k -> new ArrayList<>()).add(member);
        }
        List<DynamicObject> ordered = new ArrayList<>(members.size());
        // Only members whose parent chain reaches rootParentId are placed; others are left out of
        // the grid. For example, root R with children A and B, where A has child C, gives the
        // order A, C, B.
        addInOrder(rootParentId, children, ordered);
        // The rows are created before filling, so row i of the entry matches ordered.get(i).
        model.batchCreateNewEntryRow(TREE_ENTRY, ordered.size());
        int focusRow = 0;
        for (int i = 0; i < ordered.size(); i++) {
            DynamicObject member = ordered.get(i);
            DynamicObject row = model.getEntryRowEntity(TREE_ENTRY, i);
            row.set("id", member.getLong("id"));
            row.set("pid", member.getLong("parent"));
            // A null storeParents marks no row as a group node.
            row.set("isgroupnode", storeParents != null && storeParents.contains(member.getLong("id")));
            for (String property : properties) {
                // Only properties that exist on the member's type are copied, so a property list
                // shared between entity types does not fail on missing fields.
                if (member.getDataEntityType().getProperties().containsKey(property)) {
                    row.set(property, member.get(property));
                }
            }
            // If no member has focusId, the method returns 0.
            if (member.getString("id").equals(focusId)) {
                focusRow = i;
            }
        }
        return focusRow;
    }

    /**
     * Appends each child of parentId to ordered, followed at once by that child's own subtree.
     */
    private static void addInOrder(long parentId, Map<Long, List<DynamicObject>> children, List<DynamicObject> ordered) {
        for (DynamicObject child : children.getOrDefault(parentId, new ArrayList<>(0))) {
            // Skips a member already placed, so a loop in the parent links cannot recurse forever.
            if (!ordered.contains(child)) {
                ordered.add(child);
                addInOrder(child.getLong("id"), children, ordered);
            }
        }
    }
}
