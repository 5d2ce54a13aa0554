/*
 * Mutable holder for one control org's merge org numbers and peek flags, filled by put in
 * insertion order.
 */
package kd.fi.bcm.business.invest.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个直属控制法人下的合并组织及其是否支持下钻
 */
public class CtrlOrgPeekPool implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ctrlOrg;
    private final Map<String, Boolean> num2peekMap = new LinkedHashMap<>(8);

    public CtrlOrgPeekPool(String ctrlOrg) {
        this.ctrlOrg = ctrlOrg;
    }

    public String getCtrlOrg() {
        return ctrlOrg;
    }

    public void put(String mergeNum, boolean isPeek) {
        num2peekMap.put(mergeNum, isPeek);
    }

    /**
     * 合并组织编码 -> 是否支持下钻
     */
    public Map<String, Boolean> getNum2peekMap() {
        // Returns the live map, so changes made by the caller alter this pool.
        return num2peekMap;
    }
}
