/*
 * Template tree node that is either a grouping node (catalog, cycle table or stage) or a template
 * leaf, told apart by istemplate. TreeBuilder.pruneEmpty keeps template nodes and removes groups
 * that contain none.
 */
package kd.fi.bcm.business.tree.report;

import java.util.Set;

import kd.fi.bcm.business.tree.AbstractTreeNode;
import kd.fi.bcm.business.tree.ITreeNode;

/**
 * 模板树节点：模板分组（目录、套表、阶段）或模板本身（istemplate 为 true）。
 */
public class TemplateTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private boolean istemplate;

    public TemplateTreeNode(String id, String name) {
        super(id, name, null);
    }

    public TemplateTreeNode(String id, String name, String number, boolean istemplate) {
        super(id, name, number);
        this.istemplate = istemplate;
    }

    public boolean isIstemplate() {
        return istemplate;
    }

    public void setIstemplate(boolean istemplate) {
        this.istemplate = istemplate;
    }

    /** 收集本节点下（含本节点）全部模板节点的 id */
    public void getAllChilds(Set<Long> templateIds) {
        // Walks in preorder from this node, so a template node collects its own id too. Ids must
        // parse as long, or Long.valueOf throws NumberFormatException.
        iterate(Integer.MAX_VALUE, node -> {
            if (node instanceof TemplateTreeNode && ((TemplateTreeNode) node).isIstemplate()) {
                templateIds.add(Long.valueOf(node.getId()));
            }
        });
    }
}
