/*
 * Dimension member node that carries storage type, parent id, copy source, share value and leaf,
 * changed and save flags; TreeBuilder fills it from member rows. getStorage maps a storage type
 * index to a bracketed label, and deleteChild cuts a subtree out while recording every node it
 * removes.
 */
package kd.fi.bcm.business.tree.dimension;

import java.util.Set;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 维度成员树节点(新增共享用)：存储类型、共享来源成员(copyfrom)、是否末级；
 * neadsave 为本次新增待保存的共享节点，ischanged 为下级有变化需改末级标识的节点
 */
public class DimensionTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String storagetype;
    /**
     * The parent id from the source row, kept apart from the parent link; getDimensionTree can
     * attach the node under root while this still holds the row's parent.
     */
    private String parentid;
    private String copyfrom;
    private Object share;
    private boolean isleaf;
    private boolean ischanged;
    private boolean neadsave;

    public DimensionTreeNode(String id, String name) {
        super(id, name, null);
    }

    @Override
    public DimensionTreeNode getParent() {
        return (DimensionTreeNode) super.getParent();
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getCopyfrom() {
        return copyfrom;
    }

    public void setCopyfrom(String copyfrom) {
        this.copyfrom = copyfrom;
    }

    public Object getShare() {
        return share;
    }

    public void setShare(Object share) {
        this.share = share;
    }

    public boolean getIsleaf() {
        return isleaf;
    }

    public void setIsleaf(boolean isleaf) {
        this.isleaf = isleaf;
    }

    public boolean getIschanged() {
        return ischanged;
    }

    public void setIschanged(boolean ischanged) {
        this.ischanged = ischanged;
    }

    public boolean isNeadsave() {
        return neadsave;
    }

    public void setNeadsave(boolean neadsave) {
        this.neadsave = neadsave;
    }

    /**
     * 存储类型的显示后缀，例如共享为“(共享)”；未知类型为空串
     */
    public static String getStorage(String storagetype) {
        for (StorageTypeEnum type : StorageTypeEnum.values()) {
            // A null storage type never matches, so it yields the empty string.
            if (type.index.equals(storagetype)) {
                return "(" + type.getName() + ")";
            }
        }
        return "";
    }

    /**
     * 从树中去掉节点及其下级(都记入 removed)，返回根
     */
    public static DimensionTreeNode deleteChild(DimensionTreeNode node, DimensionTreeNode root, Set<DimensionTreeNode> removed) {
        // The node and all of its descendants are put into removed before the cut.
        node.iterate(Integer.MAX_VALUE, n -> removed.add((DimensionTreeNode) n));
        DimensionTreeNode parent = node.getParent();
        if (parent != null) {
            // Only the parent's list changes: the node keeps its parent reference and its own
            // children, and a node without a parent is not detached.
            parent.getChildren().remove(node);
        }
        return root;
    }
}
