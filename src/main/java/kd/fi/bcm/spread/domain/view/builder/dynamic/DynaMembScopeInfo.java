/*
 * Pairs a member with an integer scope id, both fixed at construction, plus a mutable custom flag;
 * lists of these describe floating member scopes for base point lines and extension fields.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimMember;

/**
 * 浮动成员范围的一项：成员及其范围（RangeEnum 的值，如下级、所有明细），custom 为自定义范围
 */
public class DynaMembScopeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimMember member;
    private final int rangeId;
    /**
     * False until setCustom is called.
     */
    private boolean custom;

    public DynaMembScopeInfo(IDimMember member, int rangeId) {
        this.member = member;
        this.rangeId = rangeId;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public IDimMember getMember() {
        return member;
    }

    public int getRangeId() {
        return rangeId;
    }

    public boolean isCustom() {
        return custom;
    }
}
