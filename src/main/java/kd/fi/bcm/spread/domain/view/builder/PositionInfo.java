package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 表格上的一个区域（行列都含两端），扩展区域带扩展信息
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int startRow;
    private final int startCol;
    private final int endRow;
    private final int endCol;
    private ExtendInfo extendInfo;
    /** 区域中的浮动基点 */
    private final java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo> basePoints = new java.util.ArrayList<>(2);

    public PositionInfo(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    public boolean contains(int row, int col) {
        return row >= startRow && row <= endRow && col >= startCol && col <= endCol;
    }

    public ExtendInfo getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(ExtendInfo extendInfo) {
        this.extendInfo = extendInfo;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo> getBasePoints() {
        return basePoints;
    }

    /** 浮动成员的显示方式 */
    public enum FloatMemDisplayPattern {
        NAME, NUMBER, NAMEANDNUMBER, SIMPLENAME
    }

    private FloatMemDisplayPattern floatMemDisplayPattern = FloatMemDisplayPattern.NAME;
    /** 区域的行维度、列维度 */
    private final kd.fi.bcm.spread.domain.view.PageDomain rowDomain = new kd.fi.bcm.spread.domain.view.PageDomain();
    private final kd.fi.bcm.spread.domain.view.PageDomain colDomain = new kd.fi.bcm.spread.domain.view.PageDomain();

    public FloatMemDisplayPattern getFloatMemDisplayPattern() {
        return floatMemDisplayPattern;
    }

    public void setFloatMemDisplayPattern(FloatMemDisplayPattern floatMemDisplayPattern) {
        this.floatMemDisplayPattern = floatMemDisplayPattern;
    }

    public kd.fi.bcm.spread.domain.view.PageDomain getRowDomain() {
        return rowDomain;
    }

    public kd.fi.bcm.spread.domain.view.PageDomain getColDomain() {
        return colDomain;
    }

    /** 区域左上角，如 "B3" */
    public String getStartPosition() {
        return kd.fi.bcm.common.util.ExcelUtils.xy2Pos(startCol, startRow);
    }

    /** 区域的我方公司自动转换设置 */
    private String myCompanyAutoConvent;

    public String getMyCompanyAutoConvent() {
        return myCompanyAutoConvent;
    }

    public void setMyCompanyAutoConvent(String myCompanyAutoConvent) {
        this.myCompanyAutoConvent = myCompanyAutoConvent;
    }

    /** 各浮动基点的数据范围：浮动行（列）横跨整个区域 */
    public java.util.List<kd.fi.bcm.common.util.RangeModel> getFloatDataArea() {
        java.util.List<kd.fi.bcm.common.util.RangeModel> ranges = new java.util.ArrayList<>(basePoints.size());
        for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp : basePoints) {
            kd.fi.bcm.common.util.RangeModel r = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
            ranges.add(bp.isDirectHoriz() ? new kd.fi.bcm.common.util.RangeModel(r.getX_start(), r.getX_end(), startRow, endRow)
                    : new kd.fi.bcm.common.util.RangeModel(startCol, endCol, r.getY_start(), r.getY_end()));
        }
        return ranges;
    }

    /** 单元格是否落在某个范围内 */
    public static boolean isInArea(java.util.List<kd.fi.bcm.common.util.RangeModel> ranges, kd.fi.bcm.spread.domain.Cell cell) {
        return ranges.stream().anyMatch(r -> r.checkIsInArea(cell));
    }

    /** 单元格所在的浮动基点（其浮动数据范围含该单元格），没有时为 null */
    public kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo getBasePoint(kd.fi.bcm.spread.domain.Cell cell) {
        java.util.List<kd.fi.bcm.common.util.RangeModel> ranges = getFloatDataArea();
        for (int i = 0; i < ranges.size(); i++) {
            if (ranges.get(i).checkIsInArea(cell)) {
                return basePoints.get(i);
            }
        }
        return null;
    }

    /** 有浮动基点的区域 */
    public boolean isFloatPosition() {
        return !basePoints.isEmpty();
    }

    /** 区域地址，如 "B3:F10" */
    public String getAreaRange() {
        return kd.fi.bcm.common.util.ExcelUtils.xy2Pos(startCol, startRow) + ":" + kd.fi.bcm.common.util.ExcelUtils.xy2Pos(endCol, endRow);
    }
}
