/*
 * Describes one floating base point in an area: its current and template range, direction, the
 * dimension lines inside it, and display settings. setDynaRange records the first range it
 * replaces, so getOriginalDynaRange keeps returning the template range after later expansions.
 * Several getters take a PositionInfo and fall back to the area's setting when this base point has
 * none. getFixMemberPosition groups the members of non-floating lines by their offset.
 */
package kd.fi.bcm.spread.domain.view.builder.dynamic;

import java.io.Serializable;

/**
 * 区域中的浮动基点：浮动行（列）所占的范围
 */
public class BasePointInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 浮动范围，如 "A5:C5" */
    private String dynaRange;

    public BasePointInfo(String dynaRange) {
        this.dynaRange = dynaRange;
    }

    public String getDynaRange() {
        return dynaRange;
    }

    /** 方向：1 横向（按列浮动），其它纵向（按行浮动） */
    private int direct;
    /** 模板上设定的浮动范围（展开前） */
    private String originalDynaRange;
    /**
     * Returned live by getBasePointInnerLineInfo, so callers add lines to it in place.
     */
    private final java.util.List<BasePointInnerLineInfo> innerLines = new java.util.ArrayList<>(4);
    /** 浮动成员的显示方式；为 null 时取区域的 */
    private kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern floatMemDisplayPattern;
    /**
     * True by default and changed only through setShowFloatMember.
     */
    private boolean showFloatMember = true;

    /**
     * Direction 1 makes isDirectHoriz true; any other value, including the 0 left by the
     * one-argument constructor, counts as vertical.
     */
    public BasePointInfo(String dynaRange, int direct) {
        this(dynaRange);
        this.direct = direct;
    }

    public int getDirect() {
        return direct;
    }

    public boolean isDirectHoriz() {
        return direct == 1;
    }

    public String getOriginalDynaRange() {
        // Before any setDynaRange call the current range is also the original.
        return originalDynaRange == null ? dynaRange : originalDynaRange;
    }

    /** 浮动展开后的范围；原来的范围记为 originalDynaRange */
    public void setDynaRange(String dynaRange) {
        // Only the first change is recorded: "A5:C5" then "A5:C8" then "A5:C10" leaves the
        // original at "A5:C5".
        if (originalDynaRange == null) {
            originalDynaRange = this.dynaRange;
        }
        this.dynaRange = dynaRange;
    }

    public java.util.List<BasePointInnerLineInfo> getBasePointInnerLineInfo() {
        return innerLines;
    }

    /** 固定成员的维度线（不浮动且在行列上）：偏移 -> 该位置上的固定成员（维度线范围中的成员） */
    public java.util.Map<Integer, java.util.List<kd.fi.bcm.spread.model.IDimMember>> getFixMemberPosition() {
        java.util.Map<Integer, java.util.List<kd.fi.bcm.spread.model.IDimMember>> fix = new java.util.HashMap<>(4);
        // Floating lines and lines with a negative offset (not on the row or column) are left out.
        innerLines.stream().filter(l -> !l.isFloated() && l.getOffset() >= 0).forEach(l -> {
            // Lines at the same offset share one list, and each appends the members of all its
            // scopes in order.
            java.util.List<kd.fi.bcm.spread.model.IDimMember> members = fix.computeIfAbsent(l.getOffset(), k -> new java.util.ArrayList<>(2));
            l.getDynaMembScopes().forEach(s -> members.add(s.getMember()));
        });
        return fix;
    }

    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern() {
        // Falls back to NAME when this base point has no pattern of its own.
        return floatMemDisplayPattern == null ? kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern.NAME : floatMemDisplayPattern;
    }

    /** 基点自己的显示方式，没有时取区域 ps 的 */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern getFloatMemDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo ps) {
        // Own pattern if set; with none and no area, NAME; otherwise the area's pattern, whatever
        // ps returns.
        return floatMemDisplayPattern != null || ps == null ? getFloatMemDisplayPattern() : ps.getFloatMemDisplayPattern();
    }

    public void setFloatMemDisplayPattern(kd.fi.bcm.spread.domain.view.builder.PositionInfo.FloatMemDisplayPattern pattern) {
        this.floatMemDisplayPattern = pattern;
    }

    /** 浮动成员是否显示在表上（区域 ps 中） */
    public boolean getShowFloatMember(kd.fi.bcm.spread.domain.view.builder.PositionInfo ps) {
        // ps is not consulted; the base point's own flag is returned.
        return showFloatMember;
    }

    /** 浮动区我方公司的自动转换设置（转换码），为空时取区域的 */
    private String myCompanyAutoConvent;

    public String getMyCompanyAutoConvent() {
        return myCompanyAutoConvent;
    }

    public String getMyCompanyAutoConvent(kd.fi.bcm.spread.domain.view.builder.PositionInfo ps) {
        // No default here: null when neither this base point nor ps sets it, or when ps is null
        // and nothing is set locally.
        return myCompanyAutoConvent != null || ps == null ? myCompanyAutoConvent : ps.getMyCompanyAutoConvent();
    }

    public void setMyCompanyAutoConvent(String myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    /** 浮动成员的排序设置（置顶的成员，按顺序），没有时为空 */
    private final java.util.List<String> topSettingOrder = new java.util.ArrayList<>(2);

    /**
     * Returned live and empty until callers fill it in place.
     */
    public java.util.List<String> getTopSettingOrder() {
        return topSettingOrder;
    }

    public void setShowFloatMember(boolean showFloatMember) {
        this.showFloatMember = showFloatMember;
    }
}
