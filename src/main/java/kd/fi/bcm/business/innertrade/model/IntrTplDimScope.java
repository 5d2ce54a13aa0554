/*
 * Allowed range for one dimension or extension field of a template: a fixed-value flag, the
 * permitted enum values and the permitted member ids, where an empty collection means no limit.
 */
package kd.fi.bcm.business.innertrade.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 内部交易模板某个维度/拓展字段的取值范围：固定值标识与枚举范围
 */
public class IntrTplDimScope implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean fix;
    /** 枚举型拓展字段允许的枚举值；空表示不限制 */
    private List<Object> enumList = new ArrayList<>(4);

    public boolean isFix() {
        return fix;
    }

    public void setFix(boolean fix) {
        this.fix = fix;
    }

    /**
     * Returns the live list, and there is no setter, so callers record permitted enum values by
     * adding to it.
     */
    public List<Object> getEnumList() {
        return enumList;
    }

    /** 维度成员范围（成员 id）；空表示不限制 */
    private java.util.Set<Long> memberIds = new java.util.LinkedHashSet<>(4);

    /**
     * Live LinkedHashSet with no setter: adding the same id twice keeps a single entry, and the
     * order of first insertion is preserved.
     */
    public java.util.Set<Long> getMemberIds() {
        return memberIds;
    }
}
