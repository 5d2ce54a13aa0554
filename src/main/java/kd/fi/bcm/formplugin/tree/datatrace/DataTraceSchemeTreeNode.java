/*
 * Tree node for one trace scheme, adding a default flag to the base node's id, name and number.
 */
package kd.fi.bcm.formplugin.tree.datatrace;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 底稿式追溯方案树节点：一个方案一个节点，记录是否默认方案
 */
public class DataTraceSchemeTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private boolean isDefault;

    public DataTraceSchemeTreeNode(String id, String name, String number, boolean isDefault) {
        super(id, name, number);
        this.isDefault = isDefault;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        // The node is shown by its name alone.
        return name;
    }
}
