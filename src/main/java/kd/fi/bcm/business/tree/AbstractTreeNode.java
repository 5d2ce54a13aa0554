/*
 * Base tree node that holds identity fields, an ordered child list with parent back links, an open
 * flag and a data payload. Lookup and traversal recurse through the ITreeNode interface, so one
 * tree can mix subclasses and still be walked the same way. getAllChildren builds on iterate, and
 * getLevel walks the parent chain.
 */
package kd.fi.bcm.business.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * 树节点的公共实现：id、编码、名称、父子关系、展开标记与附带数据。
 */
public abstract class AbstractTreeNode<T> implements ITreeNode<T> {

    private static final long serialVersionUID = 1L;

    protected String id;
    protected String name;
    protected String number;
    protected ITreeNode<T> parent;
    /**
     * Starts empty and is never reassigned here, so the null checks below only matter for
     * subclasses that replace it.
     */
    protected List<ITreeNode<T>> children = new ArrayList<>();
    protected T data;
    protected boolean isOpened;

    protected AbstractTreeNode() {
    }

    protected AbstractTreeNode(String id, String name, String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public ITreeNode<T> getParent() {
        return parent;
    }

    @Override
    public void setParent(ITreeNode<T> parent) {
        this.parent = parent;
    }

    @Override
    public List<ITreeNode<T>> getChildren() {
        return children;
    }

    @Override
    public void addChild(ITreeNode<T> child) {
        // The back link is set before the append, so later getParent walks see the new parent.
        // Neither duplicates nor an earlier parent are checked.
        child.setParent(this);
        children.add(child);
    }

    public int getChildSize() {
        return children == null ? 0 : children.size();
    }

    /** 本节点的全部下级（先序，不含本节点） */
    public List<ITreeNode<T>> getAllChildren() {
        List<ITreeNode<T>> all = new ArrayList<>();
        for (ITreeNode<T> child : children) {
            // Each direct child iterates itself and all of its descendants, so the list is in
            // preorder and leaves out this node.
            child.iterate(Integer.MAX_VALUE, all::add);
        }
        return all;
    }

    /** 根节点为 1 级 */
    public int getLevel() {
        int level = 1;
        // Counts one per ancestor: a root gives 1, its child 2 and a grandchild 3.
        for (ITreeNode<T> p = parent; p != null; p = p.getParent()) {
            level++;
        }
        return level;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public void setData(T data) {
        this.data = data;
    }

    @Override
    public boolean isLeaf() {
        return children == null || children.isEmpty();
    }

    @Override
    public boolean isOpened() {
        return isOpened;
    }

    @Override
    public void setIsOpened(boolean opened) {
        this.isOpened = opened;
    }

    /**
     * Capitalised alias that only delegates to setIsOpened.
     */
    public void SetIsOpened(boolean opened) {
        setIsOpened(opened);
    }

    @Override
    public ITreeNode<T> getTreeNode(String id, int depth) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        // depth counts the levels still to search: 0 tests only this node, and 1 also tests its
        // direct children.
        if (depth <= 0) {
            return null;
        }
        for (ITreeNode<T> child : children) {
            ITreeNode<T> found = child.getTreeNode(id, depth - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void iterate(int depth, Consumer<ITreeNode<T>> consumer) {
        // This node is visited before the depth check, so even a negative depth calls the consumer
        // once.
        consumer.accept(this);
        if (depth < 1) {
            return;
        }
        // The loop walks a copy, so the consumer may add or remove this node's children without
        // breaking it.
        for (ITreeNode<T> child : new ArrayList<>(children)) {
            child.iterate(depth - 1, consumer);
        }
    }

    @Override
    public String toString() {
        // With no number only the name shows, e.g. "Sales"; otherwise the result looks like "1001
        // Sales".
        return number == null ? name : number + " " + name;
    }

    /** 去掉全部下级节点 */
    public void removeAll() {
        children.clear();
    }
}
