/*
 * Organisation tree node built by TreeBuilder.createOrgTreeNode; alongside the base id, name and
 * number it carries the member's storage type index, currency and long number.
 */
package kd.fi.bcm.business.tree.dimension;

import kd.fi.bcm.business.tree.AbstractTreeNode;

/**
 * 组织（实体）树节点：id 为成员 id，附带存储类型、默认币种与长编码。
 */
public class OrgTreeNode extends AbstractTreeNode<Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the storage type's OIndex as text, or null when the member has no storage type.
     */
    private String storagetype;
    private String currency;
    private String longNumber;

    /**
     * Leaves number null, so toString shows the name alone.
     */
    public OrgTreeNode(String id, String name) {
        super(id, name, null);
    }

    public OrgTreeNode(String id, String name, String number) {
        super(id, name, number);
    }

    public String getStoragetype() {
        return storagetype;
    }

    public void setStoragetype(String storagetype) {
        this.storagetype = storagetype;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
}
