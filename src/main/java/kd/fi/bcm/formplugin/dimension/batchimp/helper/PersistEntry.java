/*
 * Immutable holder that pairs one import row with the tree node and the member object to create
 * for it.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 新增一行要保存的对象：成员树节点与成员
 */
public class PersistEntry {

    private final ImportBillIndexWrap billWrap;
    private final DynamicObject memberTreeDy;
    /**
     * May be null; PersistProxy.batchSave drops null members but saves every tree node.
     */
    private final DynamicObject memberDy;

    public PersistEntry(ImportBillIndexWrap billWrap, DynamicObject memberTreeDy, DynamicObject memberDy) {
        this.billWrap = billWrap;
        this.memberTreeDy = memberTreeDy;
        this.memberDy = memberDy;
    }

    public ImportBillIndexWrap getBillWrap() {
        return billWrap;
    }

    public DynamicObject getMemberTreeDy() {
        return memberTreeDy;
    }

    public DynamicObject getMemberDy() {
        return memberDy;
    }
}
