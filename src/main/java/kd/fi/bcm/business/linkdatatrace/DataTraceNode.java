/*
 * Represents one dimension member in a data trace and stores only identifying fields, so the
 * object stays serializable. The name, currency, parent-son number, children and base id are read
 * from the member cache on each call through node(). That lookup uses the model number and the
 * cache entity resolved from the dimension number. Equality and hash use only the id and the
 * dimension number, so the same id in two dimensions gives two different nodes.
 */
package kd.fi.bcm.business.linkdatatrace;

import java.io.Serializable;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * 底稿式追溯中的一个维度成员（组织、过程、币种）：只记标识信息，上级、本位币等按需从成员缓存读取
 */
public class DataTraceNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String modelNum;
    private final String number;
    private final Long parentId;
    private final boolean leaf;
    private final StorageTypeEnum storageType;
    private final String dimNumber;

    public DataTraceNode(Long id, String modelNum, String number, Long parentId, boolean leaf, StorageTypeEnum storageType,
                         String dimNumber) {
        this.id = id;
        this.modelNum = modelNum;
        this.number = number;
        this.parentId = parentId;
        this.leaf = leaf;
        this.storageType = storageType;
        this.dimNumber = dimNumber;
    }

    public Long getId() {
        return id;
    }

    public String getModelNum() {
        return modelNum;
    }

    public String getNumber() {
        return number;
    }

    public Long getParentId() {
        return parentId;
    }

    public boolean isLeaf() {
        return leaf;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    /**
     * Nothing is cached here, so each getter that needs the tree node does its own cache lookup.
     */
    private IDNumberTreeNode node() {
        return MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNumber), id);
    }

    /** 上级编码_本级编码，没有上级时为本级编码 */
    public String getParentSonNum() {
        IDNumberTreeNode node = node();
        // When the member is not found, this falls back to the stored number, as getName does
        // below.
        return node == null ? number : node.getParent_SonNumber();
    }

    /** 组织的本位币编码 */
    public String getCurrency() {
        IDNumberTreeNode node = node();
        return node == null ? null : node.getCurrency();
    }

    public String getName() {
        IDNumberTreeNode node = node();
        return node == null ? number : node.getName();
    }

    @Override
    public boolean equals(Object o) {
        // Both id and dimNumber must be non-null. Otherwise equals and hashCode throw a
        // NullPointerException.
        return o instanceof DataTraceNode && ((DataTraceNode) o).id.equals(id) && ((DataTraceNode) o).dimNumber.equals(dimNumber);
    }

    @Override
    public int hashCode() {
        return id.hashCode() * 31 + dimNumber.hashCode();
    }

    @Override
    public String toString() {
        return dimNumber + ":" + number;
    }

    /** 成员树上的直接下级 */
    public java.util.List<IDNumberTreeNode> getIDNodeChildrenList() {
        IDNumberTreeNode node = node();
        // Both a null result and the NotFoundTreeNode sentinel give a new empty list rather than
        // the node's children.
        return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? new java.util.ArrayList<>() : node.getChildren();
    }

    /** 基础成员 id：共享（复制）出来的成员为其来源成员的 id，其余为本身 id */
    public Long getBaseNodeId() {
        IDNumberTreeNode node = node();
        Long copyFrom = node == null || node == IDNumberTreeNode.NotFoundTreeNode ? null : node.getCopyfromId();
        // A copy-from id of null or 0 means there is no source member. For example, copyFrom 0
        // returns this node's own id.
        return copyFrom != null && copyFrom != 0L ? copyFrom : id;
    }
}
