/*
 * Wraps one member row from a member-tree query as a node and builds a DimensionTree of nodes
 * keyed by id as a string. createDimTreeWithShareRef works in three passes: it creates a tree for
 * each row, links shared members to the member they copy, then hangs each tree under its parent
 * and picks the root. The trees are looked up by id through one LinkedHashMap.
 */
package kd.fi.bcm.business.upgrade;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 维度成员节点，数据来自成员树查询（id,number,parent,dseq,copyfrom...）
 */
public class DimensionNode {

    private final long id;
    private final String number;
    private final long parent;
    private final int dseq;
    private final DynamicObject dyn;
    /** 共享成员引用的原成员，非共享成员为 null */
    private DimensionNode shareRef;

    public DimensionNode(DynamicObject dyn) {
        this.dyn = dyn;
        this.id = dyn.getLong("id");
        this.number = dyn.getString("number");
        this.parent = dyn.getLong("parent");
        // dseq falls back to 0 when the query did not select that column, so rows without it still
        // load.
        this.dseq = dyn.getDataEntityType().getProperties().containsKey("dseq") ? dyn.getInt("dseq") : 0;
    }

    public long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public long getParent() {
        return parent;
    }

    public int getDseq() {
        return dseq;
    }

    public DynamicObject getDyn() {
        return dyn;
    }

    public DimensionNode getShareRef() {
        return shareRef;
    }

    public boolean isShare() {
        return shareRef != null;
    }

    /**
     * 按 parent 建树，根为父节点不在结果中的第一个成员；共享成员（copyfrom 指向已加载成员）记下原成员。
     * 没有成员时返回 null
     */
    public static DimensionTree<String, DimensionNode> createDimTreeWithShareRef(DynamicObject[] dyns) {
        Map<Long, DimensionTree<String, DimensionNode>> id2Tree = new LinkedHashMap<>(dyns.length * 2 + 1);
        for (DynamicObject dyn : dyns) {
            DimensionNode node = new DimensionNode(dyn);
            id2Tree.put(node.getId(), new DimensionTree<>(String.valueOf(node.getId()), node));
        }
        for (DynamicObject dyn : dyns) {
            // A share reference is set only when copyfrom is non-zero and points to a member
            // loaded in this same array. Otherwise the node stays a stored node and isShare is
            // false.
            if (dyn.getDataEntityType().getProperties().containsKey("copyfrom")) {
                long copyFrom = dyn.getLong("copyfrom");
                DimensionTree<String, DimensionNode> ref = id2Tree.get(copyFrom);
                if (copyFrom != 0L && ref != null) {
                    id2Tree.get(dyn.getLong("id")).getData().shareRef = ref.getData();
                }
            }
        }
        DimensionTree<String, DimensionNode> root = null;
        // The loop follows input order because the map is a LinkedHashMap. A node whose parent is
        // missing or is itself becomes the root only if no root was set yet, so later parentless
        // nodes are not attached under it.
        for (DimensionTree<String, DimensionNode> tree : id2Tree.values()) {
            DimensionTree<String, DimensionNode> parentTree = id2Tree.get(tree.getData().getParent());
            if (parentTree != null && parentTree != tree) {
                parentTree.addChild(tree);
            } else if (root == null) {
                root = tree;
            }
        }
        return root;
    }
}
