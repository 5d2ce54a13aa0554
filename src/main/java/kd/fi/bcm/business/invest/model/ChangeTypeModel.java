/*
 * Snapshot of one change type record, copied from a DynamicObject at construction into final
 * fields, so later changes to that object are not reflected here.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 持股变动类型(bcm_invchangetype)
 */
public class ChangeTypeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String number;
    private final String name;
    private final boolean isdefault;
    /** 变动方向："0" 不变，其他为增减 */
    private final String change;
    private final int dseq;

    public ChangeTypeModel(DynamicObject dy) {
        this.number = dy.getString("number");
        this.name = dy.getString("name");
        this.isdefault = dy.getBoolean("isdefault");
        // The change field is read from the changetype property, not from a property named change.
        this.change = dy.getString("changetype");
        // dseq is the value that getRealChangeType returns.
        this.dseq = dy.getInt("dseq");
    }

    public String number() {
        return number;
    }

    public String name() {
        return name;
    }

    public boolean isdefault() {
        return isdefault;
    }

    /**
     * Returns the same flag as isdefault().
     */
    public boolean GetIsdefault() {
        return isdefault;
    }

    public String change() {
        return change;
    }

    /**
     * 排序号
     */
    public int getRealChangeType() {
        return dseq;
    }
}
