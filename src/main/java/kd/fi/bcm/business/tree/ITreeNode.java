/*
 * Contract shared by every tree node type: string id, name, number, parent link, ordered children,
 * payload and open flag, plus depth-limited search and preorder traversal. It is Serializable so
 * whole trees can be kept in the page cache.
 */
package kd.fi.bcm.business.tree;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

/**
 * 树节点：以字符串 id 标识，子节点按顺序保存，可缓存到页面（可序列化）。
 */
public interface ITreeNode<T> extends Serializable {

    String getId();

    String getName();

    String getNumber();

    ITreeNode<T> getParent();

    void setParent(ITreeNode<T> parent);

    List<ITreeNode<T>> getChildren();

    void addChild(ITreeNode<T> child);

    T getData();

    void setData(T data);

    boolean isLeaf();

    boolean isOpened();

    void setIsOpened(boolean opened);

    /** 在本节点及 depth 层以内的下级中按 id 查找 */
    ITreeNode<T> getTreeNode(String id, int depth);

    /** 先序遍历本节点及 depth 层以内的下级（depth 小于 1 时只访问本节点） */
    void iterate(int depth, Consumer<ITreeNode<T>> consumer);
}
