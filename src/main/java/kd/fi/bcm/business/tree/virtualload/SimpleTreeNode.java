/*
 * Member node for on-demand loading, with a storage type and a free-form map of extra values.
 */
package kd.fi.bcm.business.tree.virtualload;

import java.util.HashMap;
import java.util.Map;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 按需加载的成员树节点：id、显示名(编码 名称)、编码、存储类型与附加数据(如 dseq)
 */
public class SimpleTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    private String storagetype;
    private final HashMap<String, Object> detailData = new HashMap<>(4);

    public SimpleTreeNode(String id, String name) {
        // Number is never set, so toString shows the name alone.
        setId(id);
        setName(name);
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public Map<String, Object> getDetailData() {
        // Returns the live map, so callers add entries to the node directly.
        return detailData;
    }
}
