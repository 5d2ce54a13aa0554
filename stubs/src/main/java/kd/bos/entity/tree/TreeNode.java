// Stand-in for the platform's TreeNode (kd.bos.entity.tree): a node of a tree control (id, parent id, text, children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String parentid;
    private String text;
    private List<TreeNode> children;
    private boolean isOpened;
    private boolean disabled;
    private boolean leaf;
    private Object data;
    private String icon;
    private String color;
    private String type;
    private boolean expend;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    /** isParent: the node can have children (its children list starts empty, not null). */
    public TreeNode(String parentid, String id, String text, boolean isParent) {
        this(parentid, id, text);
        if (isParent) {
            children = new ArrayList<>();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    public boolean isIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isExpend() {
        return expend;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public void setLeaf(boolean leaf) {
        this.leaf = leaf;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The level of node nodeId below this node, this node being at level start (-1 if not found). */
    public int getNodeLevel(String nodeId, int start) {
        List<TreeNode> path = getChildPathNodes(nodeId);
        return path.isEmpty() ? -1 : start + path.size() - 1;
    }

    /** The nodes from this node down to node nodeId (both included); empty if not found. */
    public List<TreeNode> getChildPathNodes(String nodeId) {
        List<TreeNode> path = new ArrayList<>();
        if (nodeId != null && nodeId.equals(id)) {
            path.add(this);
        } else if (children != null) {
            for (TreeNode c : children) {
                List<TreeNode> sub = c.getChildPathNodes(nodeId);
                if (!sub.isEmpty()) {
                    path.add(this);
                    path.addAll(sub);
                    break;
                }
            }
        }
        return path;
    }

    /** The ids from this node down to node nodeId. */
    public List<String> getChildPath(String nodeId) {
        List<String> ids = new ArrayList<>();
        for (TreeNode n : getChildPathNodes(nodeId)) {
            ids.add(n.getId());
        }
        return ids;
    }

    /** Adds to hits this node and descendants (down maxLevel levels) whose text contains text. */
    public void getTreeNodeListByText(List<TreeNode> hits, String text, int maxLevel) {
        if (this.text != null && this.text.contains(text)) {
            hits.add(this);
        }
        if (children != null && maxLevel > 0) {
            for (TreeNode c : children) {
                c.getTreeNodeListByText(hits, text, maxLevel - 1);
            }
        }
    }

    /** This node or a descendant with the id, searched to any depth. */
    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** This node or a descendant with the id, searched down depth levels. */
    public TreeNode getTreeNode(String nodeId, int depth) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (children != null && depth > 0) {
            for (TreeNode c : children) {
                TreeNode found = c.getTreeNode(nodeId, depth - 1);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Calls action on this node and its descendants down depth levels (0: all levels). */
    public void iterate(int depth, Consumer<TreeNode> action) {
        action.accept(this);
        if (children != null && depth != 1) {
            for (TreeNode c : new ArrayList<>(children)) {
                c.iterate(depth <= 0 ? 0 : depth - 1, action);
            }
        }
    }
}
