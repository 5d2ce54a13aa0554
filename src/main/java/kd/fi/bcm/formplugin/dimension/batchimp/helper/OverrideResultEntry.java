/*
 * Immutable per-row result of preparing an override. It holds the row wrapper, a backup of the
 * existing member taken before the change, the rewritten member, and the parent numbers before and
 * after. Instances are built once and then only read through getters.
 */
package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 覆盖一行的组装结果：覆盖前的成员备份、改写后的成员、覆盖前后的上级编码；没有已有成员的行不覆盖
 */
public class OverrideResultEntry {

    private final ImportBillIndexWrap billWrap;
    private final String oldParentNumber;
    private final String newParentNumber;
    /**
     * Copy of the existing member taken before rewriting, kept separate from overridDy.
     */
    private final DynamicObject existRecordBak;
    private final DynamicObject overridDy;
    /**
     * When false, every field except billWrap is null, as isSkip sets it.
     */
    private final boolean needOverride;

    public OverrideResultEntry(ImportBillIndexWrap billWrap, String oldParentNumber, String newParentNumber,
                               DynamicObject existRecordBak, DynamicObject overridDy, boolean needOverride) {
        this.billWrap = billWrap;
        this.oldParentNumber = oldParentNumber;
        this.newParentNumber = newParentNumber;
        this.existRecordBak = existRecordBak;
        this.overridDy = overridDy;
        this.needOverride = needOverride;
    }

    /**
     * 不覆盖的行（没有已有成员）
     */
    public static OverrideResultEntry isSkip(ImportBillIndexWrap billWrap) {
        // All parents and objects are null and the flag is false, so callers check isNeedOverride
        // before using the other getters.
        return new OverrideResultEntry(billWrap, null, null, null, null, false);
    }

    public ImportBillIndexWrap getBillWrap() {
        return billWrap;
    }

    public String getOldParentNumber() {
        return oldParentNumber;
    }

    public String getNewParentNumber() {
        return newParentNumber;
    }

    public DynamicObject getExistRecordBak() {
        return existRecordBak;
    }

    public DynamicObject getOverridDy() {
        return overridDy;
    }

    public boolean isNeedOverride() {
        return needOverride;
    }
}
