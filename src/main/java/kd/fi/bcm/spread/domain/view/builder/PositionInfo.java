/*
 * Describes a rectangular area by four inclusive bounds, optionally with ExtendInfo and a list of
 * float base points, each holding its own range string. getFloatDataArea stretches each base
 * point's range across the whole area in the other direction, and getBasePoint uses that list to
 * find a cell's base point by matching indexes. adjustRange keeps the area and every base point
 * range in step with row and column inserts and deletes. It records the address held before the
 * first adjustment.
 */
package kd.fi.bcm.spread.domain.view.builder;

import java.io.Serializable;

import kd.fi.bcm.spread.domain.view.builder.extend.ExtendInfo;

/**
 * 表格上的一个区域（行列都含两端），扩展区域带扩展信息
 */
public class PositionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;
    private ExtendInfo extendInfo;
    /** 区域中的浮动基点 */
    private final java.util.List<kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo> basePoints = new java.util.ArrayList<>(2);

    public PositionInfo(int startRow, int startCol, int endRow, int endCol) {
        this.startRow = startRow;
        this.startCol = startCol;
        this.endRow = endRow;
        this.endCol = endCol;
    }

    /** 以左上、右下单元格地址（如 B3、F3）给出的区域 */
    public PositionInfo(String start, String end) {
        // pos2Y gives the row and pos2X the column of an address, which is why they feed the row
        // and column parameters in that order.
        this(kd.fi.bcm.common.util.ExcelUtils.pos2Y(start), kd.fi.bcm.common.util.ExcelUtils.pos2X(start),
                kd.fi.bcm.common.util.ExcelUtils.pos2Y(end), kd.fi.bcm.common.util.ExcelUtils.pos2X(end));
    }

    /** 与 other 的范围相同 */
    public boolean isSameArea(PositionInfo other) {
        return startRow == other.startRow && startCol == other.startCol && endRow == other.endRow && endCol == other.endCol;
    }

    public boolean contains(int row, int col) {
        // Both ends are inclusive, so an area with startRow 2 and endRow 2 still holds one row.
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
        NAME, NUMBER, NAMEANDNUMBER, SIMPLENAME;

        /** 显示方式的序号：0 名称、1 编码、2 编码与名称、3 简称 */
        public int getIndex() {
            // The index is the declaration position, so reordering or inserting constants changes
            // every index from that point on.
            return ordinal();
        }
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
            // RangeModel takes column start, column end, row start, row end. A horizontal base
            // point keeps its own columns and spans the area's rows; a vertical one keeps its rows
            // and spans the area's columns.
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
        // The ranges list is built in base point order, so the index of a matching range is also
        // the index of its base point. The first match wins.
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

    /**
     * 插入、删除行列后调整区域与其中的浮动范围：在区域之前的操作使区域平移，在区域之中的操作使区域伸缩
     */
    public void adjustRange(kd.fi.bcm.spread.domain.view.builder.dynamic.event.AdjustRangeEvent event) {
        // The address before any adjustment is recorded once, on the first event, so
        // getOriginalAreaRange keeps returning it afterwards.
        if (originalAreaRange == null) {
            originalAreaRange = getAreaRange();
        }
        if (event.isRow()) {
            int[] r = shift(startRow, endRow, event.getPosition(), event.getSize());
            startRow = r[0];
            endRow = r[1];
        } else {
            int[] c = shift(startCol, endCol, event.getPosition(), event.getSize());
            startCol = c[0];
            endCol = c[1];
        }
        // Each base point range is moved by the same rule on the same axis and written back as a
        // new range string. The other axis is left alone.
        for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp : basePoints) {
            kd.fi.bcm.common.util.RangeModel m = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
            int sr = m.getY_start();
            int er = m.getY_end();
            int sc = m.getX_start();
            int ec = m.getX_end();
            if (event.isRow()) {
                int[] r = shift(sr, er, event.getPosition(), event.getSize());
                sr = r[0];
                er = r[1];
            } else {
                int[] c = shift(sc, ec, event.getPosition(), event.getSize());
                sc = c[0];
                ec = c[1];
            }
            bp.setDynaRange(new kd.fi.bcm.common.util.RangeModel(sc, ec, sr, er).getAreaRangeStr());
        }
    }

    /** [start, end] 在 position 处插入（size 正）或删除（size 负）后的范围 */
    private static int[] shift(int start, int end, int position, int size) {
        // 插在区域第一行（列）处的行算在区域内（区域伸长），只有插在其前面的使区域平移
        boolean before = position < start;
        if (before) {
            // Example: area rows 3..5 with two rows inserted at 1 become 5..7; with one row
            // deleted at 1 (size -1) they become 2..4.
            return new int[]{start + size, end + size};
        }
        // An insert just after the last row still counts, so rows 3..5 with one row inserted at 6
        // become 3..6. A delete must fall on a row within the area, and Math.max keeps end from
        // dropping below start, so deleting three rows at 4 from 3..5 gives 3..3.
        boolean inside = size > 0 ? position <= end + 1 : position <= end;
        if (inside) {
            return new int[]{start, Math.max(start, end + size)};
        }
        // Positions after the area leave it unchanged.
        return new int[]{start, end};
    }

    /** 浮动、扩展之前模板上的区域地址；未记录时为当前地址 */
    private String originalAreaRange;

    public String getOriginalAreaRange() {
        // Before any adjustment, this returns the current address.
        return originalAreaRange == null ? getAreaRange() : originalAreaRange;
    }

    public void setOriginalAreaRange(String originalAreaRange) {
        this.originalAreaRange = originalAreaRange;
    }

    /** 区域地址，如 "B3:F10" */
    public String getAreaRange() {
        return kd.fi.bcm.common.util.ExcelUtils.xy2Pos(startCol, startRow) + ":" + kd.fi.bcm.common.util.ExcelUtils.xy2Pos(endCol, endRow);
    }
}
