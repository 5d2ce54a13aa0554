/*
 * Tree node for a dimension member, adding a storage type to the base node's id, name and number.
 */
package kd.fi.bcm.formplugin.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 维度成员树节点：id 为成员 id，显示文本为“编码 名称”，附带成员编码与存储类型
 */
public class AbstractDimensionTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String storageType;

    public AbstractDimensionTreeNode(String id, String name) {
        // This form sets no number and leaves the storage type null.
        super(id, name, null);
    }

    public AbstractDimensionTreeNode(String id, String name, String number, String storageType) {
        super(id, name, number);
        this.storageType = storageType;
    }

    public String getStorageType() {
        return storageType;
    }
}
