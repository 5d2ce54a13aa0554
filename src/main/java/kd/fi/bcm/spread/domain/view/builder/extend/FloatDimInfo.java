/*
 * Holds one floating dimension of an extension area: the dimension given at construction, an
 * optional fixed member, a live list of member scopes, and a display pattern. ExtendInfo keeps a
 * list of these and reads each dimension's number from it.
 */
package kd.fi.bcm.spread.domain.view.builder.extend;

import java.io.Serializable;

import kd.fi.bcm.spread.model.IDimension;

/**
 * 扩展区域的浮动维度
 */
public class FloatDimInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private IDimension dimension;

    public FloatDimInfo(IDimension dimension) {
        this.dimension = dimension;
    }

    public IDimension getDimension() {
        return dimension;
    }

    /**
     * Starts as NAME; the getter has no fallback, so after setFloatMemDisplayPattern(null) it
     * returns null.
     */
    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern = kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern.NAME;

    /** 固定的成员（没有范围时只取它），及浮动成员的范围 */
    private kd.fi.bcm.spread.model.IDimMember member;
    /**
     * Returned live by getDynaMembScopes and filled in place by callers.
     */
    private final java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> dynaMembScopes = new java.util.ArrayList<>(2);

    public kd.fi.bcm.spread.model.IDimMember getMember() {
        return member;
    }

    public void setMember(kd.fi.bcm.spread.model.IDimMember member) {
        this.member = member;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    /** 该浮动维度成员的显示方式 */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }
}
