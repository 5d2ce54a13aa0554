// Stand-in for the platform's TreeView (kd.bos.form.control): a tree control: its nodes, focus and checked nodes, node click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    /** What the user has focused and checked in the tree. */
    public class TreeState {
        public Map<String, Object> getFocusNode() {
            if (focus == null) {
                return null;
            }
            Map<String, Object> m = new HashMap<>();
            m.put("id", focus.getId());
            m.put("parentid", focus.getParentid());
            m.put("text", focus.getText());
            return m;
        }

        public String getFocusNodeId() {
            return focus == null ? null : focus.getId();
        }

        /** The checked nodes of a check-box tree, else the focused node (empty when none). */
        public List<String> getSelectedNodeId() {
            List<String> ids = new ArrayList<>(checked);
            if (ids.isEmpty() && focus != null) {
                ids.add(focus.getId());
            }
            return ids;
        }

        /** The checked nodes of a check-box tree, else the focused node. */
        public List<Map<String, String>> getSelectedNodes() {
            List<Map<String, String>> list = new ArrayList<>();
            for (String id : checked) {
                TreeNode n = find(id);
                Map<String, String> m = new HashMap<>();
                m.put("id", id);
                m.put("parentid", n == null ? null : n.getParentid());
                m.put("text", n == null ? null : n.getText());
                list.add(m);
            }
            if (list.isEmpty() && focus != null) {
                Map<String, String> m = new HashMap<>();
                m.put("id", focus.getId());
                m.put("parentid", focus.getParentid());
                m.put("text", focus.getText());
                list.add(m);
            }
            return list;
        }

        public List<String> getCheckedNodeIds() {
            return new ArrayList<>(checked);
        }
    }

    private final List<TreeNode> roots = new ArrayList<>();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private TreeNode focus;

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        if (!treeNodeClickListeners.contains(listener)) {
            treeNodeClickListeners.add(listener);
        }
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    /** A user checks (or unchecks) a node: the checked set changes first, then treeNodeCheck. */
    public void treeNodeCheck(String parentId, String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, parentId, nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(e);
        }
    }

    public void checkNodesWithoutChild(List<TreeNode> nodes) {
        checkNodes(nodes);
    }

    /** Drops the nodes kept for the client. */
    public void release() {
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        queryListeners.add(listener);
    }

    /** The user expands a node: the query listeners load its children. */
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(e);
        }
    }

    public TreeState getTreeState() {
        return new TreeState();
    }

    public List<TreeNode> getRoots() {
        return roots;
    }

    public void addNode(TreeNode node) {
        roots.removeIf(n -> n.getId() != null && n.getId().equals(node.getId()));
        roots.add(node);
        show("tree: " + key + " + " + node.getText() + " (" + node.getId() + ")" + (node.getChildren() == null ? "" : " children " + node.getChildren().size()));
    }

    public void addNodes(List<TreeNode> nodes) {
        nodes.forEach(this::addNode);
    }

    /** Replaces the node of the same id (anywhere in the tree). */
    public void updateNode(TreeNode node) {
        TreeNode old = find(node.getId());
        if (old == null) {
            addNode(node);
            return;
        }
        for (TreeNode r : roots) {
            r.iterate(0, n -> {
                if (n.getChildren() != null) {
                    n.getChildren().replaceAll(c -> c == old ? node : c);
                }
            });
        }
        roots.replaceAll(r -> r == old ? node : r);
    }

    public void updateNodes(List<TreeNode> nodes) {
        nodes.forEach(this::updateNode);
    }

    public void deleteAllNodes() {
        roots.clear();
        focus = null;
        checked.clear();
    }

    public void deleteNode(String parentId, String nodeId) {
        TreeNode parent = find(parentId);
        if (parent != null && parent.getChildren() != null) {
            parent.getChildren().removeIf(c -> nodeId.equals(c.getId()));
        }
        roots.removeIf(r -> nodeId.equals(r.getId()));
    }

    /** Deletes a node wherever it is in the tree. */
    public void deleteNode(String nodeId) {
        TreeNode node = find(nodeId);
        deleteNode(node == null ? null : node.getParentid(), nodeId);
    }

    /**
     * Does nothing in this stub; the platform tree shows or hides its root node.
     */
    public void setRootVisible(boolean visible) {
    }

    /**
     * Does nothing in this stub; the platform tree expands that node on the client.
     */
    public void expand(String nodeId) {
    }

    /** Focuses a node; the tree's own node of that id (with its text) if it has one. */
    public void focusNode(TreeNode node) {
        TreeNode own = node == null ? null : find(node.getId());
        focus = own != null ? own : node;
        show("focus: " + key + " = " + (focus == null ? null : focus.getText() + " (" + focus.getId() + ")"));
    }

    public void checkNode(TreeNode node) {
        checked.add(node.getId());
    }

    public void checkNodes(List<TreeNode> nodes) {
        nodes.forEach(this::checkNode);
    }

    public void uncheckNode(String nodeId) {
        checked.remove(nodeId);
    }

    public void uncheckNodes(List<String> nodeIds) {
        checked.removeAll(nodeIds);
    }

    public void unCheckNodeWithoutChild(String nodeId) {
        checked.remove(nodeId);
    }

    /** A click on a node (by the user or by code): it gets the focus, then treeNodeClick. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode own = find(nodeId);
        focus = own != null ? own : new TreeNode(parentId, nodeId, null);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeClick(e);
        }
    }

    /** A double click on a node: it gets the focus, then treeNodeDoubleClick. */
    public void treeNodeDoubleClick(String parentId, String nodeId) {
        TreeNode own = find(nodeId);
        focus = own != null ? own : new TreeNode(parentId, nodeId, null);
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(treeNodeClickListeners)) {
            l.treeNodeDoubleClick(e);
        }
    }

    public TreeNode find(String nodeId) {
        for (TreeNode r : roots) {
            TreeNode n = r.getTreeNode(nodeId);
            if (n != null) {
                return n;
            }
        }
        return null;
    }
}
