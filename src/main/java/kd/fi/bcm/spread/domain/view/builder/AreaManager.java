/*
 * Wraps a list of areas and gives the row and column dimensions of each one.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * 表格上的区域（浮动/扩展区域），按加入顺序
 */
public class AreaManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<PositionInfo> positionInfos;

    public AreaManager(List<PositionInfo> positionInfos) {
        // The list is kept rather than copied, so removeArea changes the caller's list.
        this.positionInfos = positionInfos;
    }

    /** 区域的行维度 */
    public kd.fi.bcm.spread.domain.view.PageDomain getRowDimDoman(PositionInfo ps) {
        return ps.getRowDomain();
    }

    /** 区域的列维度 */
    public kd.fi.bcm.spread.domain.view.PageDomain getColDimDomain(PositionInfo ps) {
        return ps.getColDomain();
    }

    /** 去掉与 area 范围相同的区域 */
    public void removeArea(PositionInfo area) {
        // Matching is by coordinates, so every area with the same four bounds is removed, not only
        // the given object.
        positionInfos.removeIf(area::isSameArea);
    }

    public Set<PositionInfo> getPostionInfoSet() {
        // A new set is built on each call. It keeps list order and drops repeated references,
        // since PositionInfo does not override equals.
        return new LinkedHashSet<>(positionInfos);
    }
}
