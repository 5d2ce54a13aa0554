/*
 * Wraps a node tree for a form. It holds the root, indexes every node by id on first use, stores
 * itself in the page cache as Base64-encoded Java serialization, and turns nodes into TreeView
 * TreeNodes. Building for the control can stop at a level, which leaves deeper nodes with empty
 * child lists; fillChildren fills those when a node is expanded or a path is revealed. The id
 * index is transient and is rebuilt after each read from the cache.
 */
package kd.fi.bcm.business.tree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/**
 * 树模型：持有根节点与 id 索引；可缓存到页面缓存，并把节点构建为树控件的 TreeNode。
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TreeModel<T extends ITreeNode> implements java.io.Serializable {

    private static final String DEFAULT_CACHE_KEY = "cache_treemodel";

    private final T root;

    // Transient, so it is null after deserialization and getDict rebuilds it on first use.
    private transient Map<String, T> dict;

    public TreeModel(T root) {
        this.root = root;
    }

    public T getRoot() {
        return root;
    }

    /** id 到节点的索引（含根） */
    public Map<String, T> getDict() {
        // Built once and then reused, so nodes added to the tree afterwards are not indexed.
        if (dict == null) {
            Map<String, T> map = new LinkedHashMap<>();
            if (root != null) {
                // putIfAbsent keeps the first node met in preorder when two nodes share an id, and
                // the map keeps that preorder.
                root.iterate(Integer.MAX_VALUE, n -> map.putIfAbsent(((ITreeNode) n).getId(), (T) n));
            }
            dict = map;
        }
        return dict;
    }

    public T searchByNodeId(String id) {
        return id == null ? null : getDict().get(id);
    }

    /** 节点 id 本身及其全部下级中满足条件的节点（先序） */
    public List<T> seekAllChildren(String id, Predicate<T> filter) {
        List<T> result = new ArrayList<>();
        T start = searchByNodeId(id);
        if (start != null) {
            // The start node itself is tested too, and a null filter accepts every node.
            start.iterate(Integer.MAX_VALUE, n -> {
                if (filter == null || filter.test((T) n)) {
                    result.add((T) n);
                }
            });
        }
        return result;
    }

    public List<T> seekAllChildrenIf(String id, Predicate<T> filter) {
        return seekAllChildren(id, filter);
    }

    // ---- 页面缓存 ----

    public void ache2page(IPageCache pageCache, String key) {
        // the whole model is cached: callers read it back with toTreeModel or deserialize it as a TreeModel
        pageCache.put(key, serialize(this));
    }

    /** 放入页面缓存(默认键，toTreeModel(pageCache) 读回) */
    public void cache2page(IPageCache pageCache) {
        // Uses the same key as the one-argument toTreeModel, so the two read and write the same
        // entry.
        ache2page(pageCache, DEFAULT_CACHE_KEY);
    }

    /** 页面缓存(默认键)中树的全部节点 id；没有缓存时为空集 */
    public static Set<String> getDictNodeSet(IPageCache pageCache) {
        TreeModel<ITreeNode> model = toTreeModel(pageCache);
        // Returns a copy of the ids, so callers can change it without touching the model's index.
        return model == null ? new HashSet<>(0) : new HashSet<>(model.getDict().keySet());
    }

    public static <T extends ITreeNode> TreeModel<T> toTreeModel(IPageCache pageCache) {
        return toTreeModel(pageCache, DEFAULT_CACHE_KEY);
    }

    /** 从页面缓存读回树模型，没有缓存时返回 null */
    public static <T extends ITreeNode> TreeModel<T> toTreeModel(IPageCache pageCache, String key) {
        // A null key, a missing entry and an empty string all count as no cached tree.
        String value = key == null ? null : pageCache.get(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        Object cached = deserialize(value);
        // A cached value that is a bare node rather than a model is wrapped in a new model with
        // that node as root.
        return cached instanceof TreeModel ? (TreeModel<T>) cached : new TreeModel<>((T) cached);
    }

    private static String serialize(Object obj) {
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
             ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            // Every node and its data payload must be Serializable; otherwise the IOException
            // comes out as an IllegalStateException.
            oos.writeObject(obj);
            oos.flush();
            return Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object deserialize(String value) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(value)))) {
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // Read failures, including a class that cannot be found, become an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    // ---- 树控件 ----

    /** 整棵树构建到树控件 */
    public TreeNode buildEntryTree(TreeView treeView) {
        return buildEntryTreeLimitLevel(treeView, Integer.MAX_VALUE);
    }

    /** 只构建 level 层（根为第 1 层），更深的下级在展开时再填充 */
    public TreeNode buildEntryTreeLimitLevel(TreeView treeView, int level) {
        if (root == null) {
            return null;
        }
        TreeNode rootNode = toTreeNode(root, level);
        // Existing nodes are cleared first, so repeated builds do not stack several roots.
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        return rootNode;
    }

    /** 展开 id 所在路径：补齐未构建的下级并逐级展开 */
    public void expandSelectNode(TreeView treeView, String id, TreeNode rootTreeNode) {
        T node = searchByNodeId(id);
        if (node == null || rootTreeNode == null) {
            return;
        }
        LinkedList<ITreeNode> path = new LinkedList<>();
        // The path holds the ancestors only, root first, so outer nodes are filled and expanded
        // before inner ones.
        for (ITreeNode p = node.getParent(); p != null; p = p.getParent()) {
            path.addFirst(p);
        }
        for (ITreeNode p : path) {
            TreeNode viewNode = rootTreeNode.getTreeNode(p.getId(), Integer.MAX_VALUE);
            // Ancestors that are not in the control's node tree are skipped.
            if (viewNode == null) {
                continue;
            }
            // The control is updated only when new children were added.
            if (fillChildren(viewNode, p)) {
                treeView.updateNode(viewNode);
            }
            treeView.expand(p.getId());
        }
    }

    /** 树控件展开节点时填充其下级，返回该节点 */
    public TreeNode fillAndExpandChildren(TreeView treeView, String id) {
        T node = searchByNodeId(id);
        if (node == null) {
            return null;
        }
        ITreeNode parent = node.getParent();
        // A fresh view node is built, so fillChildren always finds it empty and adds the direct
        // children.
        TreeNode viewNode = new TreeNode(parent == null ? "" : parent.getId(), node.getId(), node.getName());
        fillChildren(viewNode, node);
        viewNode.setIsOpened(true);
        treeView.updateNode(viewNode);
        treeView.expand(id);
        return viewNode;
    }

    private static boolean fillChildren(TreeNode viewNode, ITreeNode node) {
        List<ITreeNode> children = node.getChildren();
        // Nothing is done for a leaf, or for a view node that already has children; this keeps
        // repeated expansion from adding the children twice.
        if (children == null || children.isEmpty()
                || (viewNode.getChildren() != null && !viewNode.getChildren().isEmpty())) {
            return false;
        }
        List<TreeNode> list = new ArrayList<>();
        for (ITreeNode child : children) {
            // Level 1 builds each child without its grandchildren. A child that has children gets
            // an empty list rather than a leaf mark, so it can be expanded next.
            list.add(toTreeNode(child, 1));
        }
        viewNode.setChildren(list);
        return true;
    }

    private static TreeNode toTreeNode(ITreeNode node, int level) {
        ITreeNode parent = node.getParent();
        TreeNode treeNode = new TreeNode(parent == null ? "" : parent.getId(), node.getId(), node.getName());
        treeNode.setIsOpened(node.isOpened());
        List<ITreeNode> children = node.getChildren();
        // Only nodes with no model children are marked as leaves.
        if (children == null || children.isEmpty()) {
            treeNode.setLeaf(true);
            return treeNode;
        }
        List<TreeNode> list = new ArrayList<>();
        // Example: level 2 builds the root and its children, and each of those children that has
        // children gets an empty list to fill later.
        if (level > 1) {
            for (ITreeNode child : children) {
                list.add(toTreeNode(child, level - 1));
            }
        }
        treeNode.setChildren(list);
        return treeNode;
    }

    /**
     * 按需加载：从根到 id 节点的路径逐级展开并带出各自的直接下级，其余只建到本层；
     * 树控件换为这棵树，返回(根节点, 已展开节点 id)
     */
    public org.apache.commons.lang3.tuple.Pair<TreeNode, java.util.Set<String>> loadtoNode(TreeView treeView, String id) {
        java.util.Set<String> opened = new java.util.LinkedHashSet<>();
        T node = searchByNodeId(id);
        // When the id is not found, only the root is in the set, so the tree shows the root opened
        // one level.
        for (ITreeNode p = node; p != null; p = p.getParent()) {
            opened.add(p.getId());
        }
        opened.add(root.getId());
        TreeNode rootNode = toOpenedTreeNode(root, opened);
        treeView.deleteAllNodes();
        treeView.addNode(rootNode);
        return org.apache.commons.lang3.tuple.Pair.of(rootNode, opened);
    }

    private static TreeNode toOpenedTreeNode(ITreeNode node, java.util.Set<String> opened) {
        ITreeNode parent = node.getParent();
        TreeNode treeNode = new TreeNode(parent == null ? "" : parent.getId(), node.getId(), node.getName());
        List<ITreeNode> children = node.getChildren();
        if (children == null || children.isEmpty()) {
            treeNode.setLeaf(true);
            return treeNode;
        }
        List<TreeNode> list = new ArrayList<>();
        // Only nodes on the path are opened and get their children built; siblings off the path
        // get an empty list.
        if (opened.contains(node.getId())) {
            treeNode.setIsOpened(true);
            for (ITreeNode child : children) {
                list.add(toOpenedTreeNode(child, opened));
            }
        }
        treeNode.setChildren(list);
        return treeNode;
    }
}
