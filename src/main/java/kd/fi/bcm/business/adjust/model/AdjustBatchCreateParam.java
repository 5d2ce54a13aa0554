/*
 * Holds the organization scope chosen for batch creation of automatic entries.
 */
package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;

/**
 * 批量生成自动分录的参数(bcm_createautoelimset 返回)：组织范围 1 为仅选中组织，其他为选中组织及其下级
 */
public class AdjustBatchCreateParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1, selected organizations only, until another value is set.
     */
    private int scope = 1;

    public int getScope() {
        return scope;
    }

    public void setScope(int scope) {
        this.scope = scope;
    }
}
