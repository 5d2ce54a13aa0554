/*
 * Turns flat member rows into a tree in two passes. The first pass makes one node per row, keyed
 * by long id and holding the row as data; the second links each node under its parent's node.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 往来组织分组树：成员行(id, name, number, parent, storagetype)按上级挂成树，上级不在行中的第一行为根
 */
public class ICEntityTreeBuilder {

    private ICEntityTreeBuilder() {
    }

    public static AbstractTreeNode<Object> getICEntityTreeNode(DynamicObjectCollection members) {
        // All nodes exist before linking starts, so a parent may come after its children in the
        // rows.
        Map<Long, AbstractDimensionTreeNode> nodes = new LinkedHashMap<>(members.size());
        for (DynamicObject member : members) {
            AbstractDimensionTreeNode node = new AbstractDimensionTreeNode(member.getString("id"), member.getString("name"),
                    member.getString("number"), member.getString("storagetype"));
            node.setData(member);
            nodes.put(member.getLong("id"), node);
        }
        AbstractDimensionTreeNode root = null;
        for (DynamicObject member : members) {
            AbstractDimensionTreeNode node = nodes.get(member.getLong("id"));
            AbstractDimensionTreeNode parent = nodes.get(member.getLong("parent"));
            // A row whose parent is itself is not linked to itself. The first row without a known
            // parent becomes the root, later such rows stay unattached, and empty input returns
            // null.
            if (parent != null && parent != node) {
                parent.addChild(node);
                node.setParent(parent);
            } else if (root == null) {
                root = node;
            }
        }
        return root;
    }
}
