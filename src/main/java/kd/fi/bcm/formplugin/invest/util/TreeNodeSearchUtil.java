/*
 * Finds tree nodes whose number or name contains a lowercase text in a tree model kept in the page
 * cache, and moves a focus through the hits. searchMember stores the matching ids as one
 * comma-joined string under treeKey + "_searchresult" and the current position under treeKey +
 * "_searchfocus", then focuses the first hit. searchBefore and searchNext read both entries back
 * through move, so they need an earlier searchMember on the same page. focus expands each ancestor
 * of the node in the TreeView, focuses the node and then clicks it.
 */
package kd.fi.bcm.formplugin.invest.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.fi.bcm.business.tree.ITreeNode;
import kd.fi.bcm.business.tree.TreeModel;
import kd.fi.bcm.common.MessageConstant;

/**
 * 在页面缓存的树模型中按编码或名称查找成员，并在树控件中定位；上一个/下一个在结果中移动
 */
public class TreeNodeSearchUtil {

    /**
     * The view supplies both the page cache, where results and position live, and the TreeView
     * control looked up by treeKey.
     */
    private final IFormView view;
    private final String treeKey;
    /**
     * Page cache key of the serialized TreeModel; it is reloaded on each call rather than held in
     * a field.
     */
    private final String treeCacheKey;

    public TreeNodeSearchUtil(IFormView view, String treeKey, String treeCacheKey) {
        this.view = view;
        this.treeKey = treeKey;
        this.treeCacheKey = treeCacheKey;
    }

    private String resultKey() {
        return treeKey + "_searchresult";
    }

    private String focusKey() {
        return treeKey + "_searchfocus";
    }

    /**
     * text 已是小写；编码或名称包含 text 的节点依次作为结果，定位到第一个
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void searchMember(String text) {
        IPageCache cache = view.getPageCache();
        TreeModel<ITreeNode> model = TreeModel.toTreeModel(cache, treeCacheKey);
        if (model == null || model.getRoot() == null) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        // contains lowercases only the node value, so the text must already be lowercase: "ab"
        // matches number "AB01", but "AB" matches nothing.
        List<String> ids = model.seekAllChildren(model.getRoot().getId(), n -> contains(n.getNumber(), text) || contains(n.getName(), text))
                .stream().map(ITreeNode::getId).collect(Collectors.toList());
        if (ids.isEmpty()) {
            // Drops the previous result so that next/previous report no data instead of stepping
            // through an old search.
            cache.remove(resultKey());
            view.showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        cache.put(resultKey(), String.join(",", ids));
        // The position is an index into the stored ids and is kept as a string; it starts at 0 for
        // the first hit.
        cache.put(focusKey(), "0");
        focus(model, ids.get(0));
    }

    public void searchBefore() {
        move(-1);
    }

    public void searchNext() {
        move(1);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void move(int step) {
        IPageCache cache = view.getPageCache();
        String result = cache.get(resultKey());
        if (result == null || result.isEmpty()) {
            view.showTipNotification(MessageConstant.getNO_DATA());
            return;
        }
        List<String> ids = new ArrayList<>();
        for (String id : result.split(",")) {
            ids.add(id);
        }
        // New index = saved position + step. For example, position "2" with step -1 gives 1; at
        // either end a first/last tip is shown and the saved position stays unchanged.
        int index = Integer.parseInt(cache.get(focusKey())) + step;
        if (index < 0) {
            view.showTipNotification(MessageConstant.getSELECT_FIRST());
            return;
        }
        if (index >= ids.size()) {
            view.showTipNotification(MessageConstant.getSELECT_LAST());
            return;
        }
        // The position is saved before the model is reloaded, so if the model cannot be read it
        // still advances but the tree does not move.
        cache.put(focusKey(), String.valueOf(index));
        TreeModel<ITreeNode> model = TreeModel.toTreeModel(cache, treeCacheKey);
        if (model != null) {
            focus(model, ids.get(index));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void focus(TreeModel<ITreeNode> model, String id) {
        TreeView treeView = view.getControl(treeKey);
        ITreeNode node = model.searchByNodeId(id);
        if (treeView == null || node == null) {
            return;
        }
        ITreeNode parent = node.getParent();
        // A root-level node gets "" as the parent id, both in the TreeNode and in the click.
        String parentId = parent == null ? "" : parent.getId();
        TreeNode viewNode = new TreeNode(parentId, node.getId(), node.getName());
        // Walks from the parent up to the root, expanding each level so the node is visible before
        // it is focused.
        for (ITreeNode p = parent; p != null; p = p.getParent()) {
            treeView.expand(p.getId());
        }
        treeView.focusNode(viewNode);
        // Besides focusing, clicks the node so that it is also selected by parent id and node id.
        treeView.treeNodeClick(parentId, node.getId());
    }

    /**
     * Locale.ENGLISH keeps lowercasing independent of the server locale, for example for the
     * dotted and dotless I. A null value never matches.
     */
    private static boolean contains(String value, String text) {
        return value != null && value.toLowerCase(Locale.ENGLISH).contains(text);
    }
}
