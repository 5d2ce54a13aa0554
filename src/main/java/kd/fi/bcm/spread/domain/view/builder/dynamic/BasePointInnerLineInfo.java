/*
 * Holds one dimension line inside a floating base point: the dimension, its offset from the start
 * of the base point range (-1 when off the line), whether it floats, the member scopes, where
 * newly entered members go, and hide and sequence flags. BasePointInfo reads offset, floated and
 * scopes to group fixed members by offset.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.fi.bcm.common.enums.MembAddPositionEnum;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 浮动基点中的一条维度线：维度、在浮动行（列）上相对基点范围起点的偏移（不在行列上时为 -1）、
 * 是否浮动（浮动维度按行列逐个取成员），以及浮动成员的范围和新成员加至的成员。
 */
public class BasePointInnerLineInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IDimension dimension;
    private final int offset;
    private final boolean floated;
    /**
     * Filled in place through getDynaMembScopes.
     */
    private final List<DynaMembScopeInfo> dynaMembScopes = new ArrayList<>(2);
    /** 录入维度中没有的成员时，新成员加到该成员下（或旁边） */
    private IDimMember memberAddOf;
    /**
     * Stays Child until setMemberAddOf replaces it.
     */
    private MembAddPositionEnum addPositionEnum = MembAddPositionEnum.Child;

    public BasePointInnerLineInfo(IDimension dimension, int offset, boolean floated) {
        this.dimension = dimension;
        this.offset = offset;
        this.floated = floated;
    }

    public IDimension getDimension() {
        return dimension;
    }

    public int getOffset() {
        return offset;
    }

    public boolean isFloated() {
        return floated;
    }

    /** 浮动成员的范围；为空时整个维度 */
    public List<DynaMembScopeInfo> getDynaMembScopes() {
        return dynaMembScopes;
    }

    public IDimMember getMemberAddOf() {
        return memberAddOf;
    }

    /**
     * Member and position are set as a pair, so passing a null position clears the Child default.
     */
    public void setMemberAddOf(IDimMember memberAddOf, MembAddPositionEnum addPositionEnum) {
        this.memberAddOf = memberAddOf;
        this.addPositionEnum = addPositionEnum;
    }

    public MembAddPositionEnum getAddPositionEnum() {
        return addPositionEnum;
    }

    /** 隐藏的维度线：成员不显示，编码取自 numberfrom 维度（如我方公司取组织） */
    private boolean ishide;
    /**
     * Code of the dimension a hidden line takes its member numbers from; it changes only together
     * with the hide flag through setHide.
     */
    private String numberfrom;
    /** 序号列 */
    private boolean seq;

    public boolean isIshide() {
        return ishide;
    }

    public String getNumberfrom() {
        return numberfrom;
    }

    public void setHide(boolean ishide, String numberfrom) {
        this.ishide = ishide;
        this.numberfrom = numberfrom;
    }

    public boolean isSeq() {
        return seq;
    }

    public void setSeq(boolean seq) {
        this.seq = seq;
    }
}
