/*
 * Generic tree node holding a key, a data value, a parent link and an ordered child list. addChild
 * keeps the parent link in step with the list, and count and dfsWithIdx recurse through the
 * subtree.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * 维度成员树：每个节点以 key 标识并带节点数据，子节点按加入顺序保存
 */
public class DimensionTree<K, V> {

    private final K key;
    private final V data;
    private DimensionTree<K, V> parent;
    private final List<DimensionTree<K, V>> children = new ArrayList<>(8);

    public DimensionTree(K key, V data) {
        this.key = key;
        this.data = data;
    }

    public K getKey() {
        return key;
    }

    public V getData() {
        return data;
    }

    public DimensionTree<K, V> getParent() {
        return parent;
    }

    public List<DimensionTree<K, V>> getChildren() {
        return children;
    }

    public void addChild(DimensionTree<K, V> child) {
        // The parent link is overwritten, not checked, so each child is expected to be added to
        // one parent once.
        child.parent = this;
        children.add(child);
    }

    /**
     * 本节点及全部下级的个数
     */
    public int count() {
        int count = 1;
        for (DimensionTree<K, V> child : children) {
            count += child.count();
        }
        return count;
    }

    /**
     * 先序遍历，idx 为访问序号（从 startIdx 起），返回遍历后的下一个序号
     */
    public int dfsWithIdx(BiConsumer<DimensionTree<K, V>, Integer> consumer, int startIdx) {
        int idx = startIdx;
        // Example: a root with two leaf children and startIdx 0 visits indices 0, 1, 2 and returns
        // 3.
        consumer.accept(this, idx++);
        for (DimensionTree<K, V> child : children) {
            idx = child.dfsWithIdx(consumer, idx);
        }
        return idx;
    }
}
