/*
 * Holds a workbook, the table's filter, the year values used for CurrentYear and LastYear, and the
 * list of areas placed on the sheet. The area list is final and exposed directly, so callers
 * change it in place. Lookup methods scan it in list order and return the first match. Float
 * questions are answered from the base points inside each area, and extended-area questions from
 * each area's ExtendInfo column-to-field map.
 */
package kd.fi.bcm.spread.domain.view;

import java.io.Serializable;

/**
 * 表格模型：工作簿及其页面信息，按页面缓存在服务端
 */
public class SpreadManager implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private Book book = new Book();
    /** 底稿中 CurrentYear / LastYear 占位成员对应的实际年度 */
    private String currentYear;
    private String lastYear;
    /** 维度筛选（页面维度） */
    private FilterView filter = new FilterView();
    /** 表格上的区域（扩展区域等） */
    private final java.util.List<kd.fi.bcm.spread.domain.view.builder.PositionInfo> positionInfos = new java.util.ArrayList<>(4);

    public SpreadManager() {
    }

    public SpreadManager(String name, Book book) {
        this.name = name;
        // A null book keeps the empty Book created by the field initializer, so this constructor
        // never leaves book null.
        if (book != null) {
            this.book = book;
        }
    }

    public String getName() {
        return name;
    }

    public Book getBook() {
        return book;
    }

    public String getCurrentYear() {
        return currentYear;
    }

    public void setCurrentYear(String currentYear) {
        this.currentYear = currentYear;
    }

    public String getLastYear() {
        return lastYear;
    }

    public void setLastYear(String lastYear) {
        this.lastYear = lastYear;
    }

    public void setFilter(FilterView filter) {
        this.filter = filter;
    }

    public FilterView getFilter() {
        return filter;
    }

    public java.util.List<kd.fi.bcm.spread.domain.view.builder.PositionInfo> getPositionInfos() {
        return positionInfos;
    }

    /** 单元格所在的区域；不在任何区域内时为 null */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo getInAreaPositionByRow(int row, int col) {
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo p : positionInfos) {
            if (p.contains(row, col)) {
                return p;
            }
        }
        return null;
    }

    /** 扩展区域中该列对应的扩展字段编码；不在扩展区域内时为空串 */
    public String getExtHeadCol2(int row, int col) {
        kd.fi.bcm.spread.domain.view.builder.PositionInfo p = getInAreaPositionByRow(row, col);
        if (p == null || p.getExtendInfo() == null) {
            return "";
        }
        // Only an area that contains the cell is used; if several areas contain it, the first in
        // the list wins.
        String field = p.getExtendInfo().getColFields().get(col);
        return field == null ? "" : field;
    }

    /** 扩展区域的表头：列 -> 扩展字段编码；非扩展区域为空 */
    public java.util.Map<Integer, String> getExtHeadInfo(kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        // A copy of the column map is returned, so edits to the result do not change the area's
        // ExtendInfo.
        return position == null || position.getExtendInfo() == null ? new java.util.HashMap<>(0)
                : new java.util.HashMap<>(position.getExtendInfo().getColFields());
    }

    /** 扩展区域的表头：扩展字段编码 -> 列；非扩展区域为空 */
    public java.util.Map<String, Integer> getExtHeadInfoColNum2Indexs(kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        java.util.Map<String, Integer> num2Index = new java.util.LinkedHashMap<>(8);
        // Inverting keeps the last column seen for a field number that appears twice. Because the
        // source is a HashMap, which column that is remains undefined.
        getExtHeadInfo(position).forEach((col, number) -> num2Index.put(number, col));
        return num2Index;
    }

    /** 表格上的区域 */
    public MultiAreaPositionsManager getAreaManager() {
        // The manager is built over this same list, so removeArea on it removes areas from this
        // SpreadManager.
        return new MultiAreaPositionsManager(positionInfos);
    }

    /** 是否有浮动区域 */
    public boolean hasFloat() {
        return positionInfos.stream().anyMatch(p -> !p.getBasePoints().isEmpty());
    }

    /** 公共区域：第一个不是扩展区域的数据区域，没有时为 null */
    public kd.fi.bcm.spread.domain.view.builder.PositionInfo getCommonPositionInfo() {
        return positionInfos.stream().filter(p -> p.getExtendInfo() == null).findFirst().orElse(null);
    }

    /** 浮动方向上（横向为列，纵向为行）index 所在的浮动基点，没有时为 null */
    public kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo getInAreaBasePosInfo(int index) {
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo p : positionInfos) {
            for (kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp : p.getBasePoints()) {
                kd.fi.bcm.common.util.RangeModel range = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
                // A horizontal base point is matched on its columns and a vertical one on its
                // rows. The first match across all areas is returned.
                if (bp.isDirectHoriz() ? range.isColInArea(index) : range.isRowInArea(index)) {
                    return bp;
                }
            }
        }
        return null;
    }

    /**
     * 浮动行（列）index 上只显示一次的维度成员所在的位置：index 所在浮动基点的区域内，带维度成员而不是数据单元格的
     * 列（横向浮动时为行）号，升序；index 不在浮动区域时为空
     */
    public java.util.List<Integer> getAreaShowOnceRCIndex(int index) {
        java.util.List<Integer> result = new java.util.ArrayList<>(2);
        kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo bp = getInAreaBasePosInfo(index);
        if (bp == null) {
            return result;
        }
        kd.fi.bcm.common.util.RangeModel range = new kd.fi.bcm.common.util.RangeModel(bp.getDynaRange());
        // Only the first sheet is read. getCell(row, col) builds a cell at each visited position
        // that lacks one.
        Sheet sheet = book.getSheet(0);
        // The scan runs across the float direction. For a horizontal float, index is a column and
        // the rows of the base point's range are checked. For a vertical float, index is a row and
        // the range's columns are checked.
        int from = bp.isDirectHoriz() ? range.getY_start() : range.getX_start();
        int to = bp.isDirectHoriz() ? range.getY_end() : range.getX_end();
        for (int i = from; i <= to; i++) {
            kd.fi.bcm.spread.domain.Cell cell = bp.isDirectHoriz() ? sheet.getCell(i, index) : sheet.getCell(index, i);
            if (cell != null && !cell.isMdDataDomain() && !cell.getMemberFromUserObject().isEmpty()) {
                result.add(i);
            }
        }
        return result;
    }

    /** 浮动方向：1 横向（按列浮动），2 纵向（按行浮动），没有浮动基点时 0；取第一个基点的方向 */
    public int isHorizon() {
        for (kd.fi.bcm.spread.domain.view.builder.PositionInfo p : positionInfos) {
            if (!p.getBasePoints().isEmpty()) {
                return p.getBasePoints().get(0).isDirectHoriz() ? 1 : 2;
            }
        }
        return 0;
    }

    /** 扩展区域中浮动维度所在的列：列 -> 浮动维度编码 */
    public java.util.Map<Integer, String> getExtFloatDimInfo(kd.fi.bcm.spread.domain.view.builder.PositionInfo position) {
        java.util.Map<Integer, String> col2dim = new java.util.HashMap<>(4);
        if (position != null && position.getExtendInfo() != null) {
            java.util.List<String> dims = position.getExtendInfo().getFloatDimNums();
            // A column is kept only when its field number is listed among the float dimension
            // numbers.
            position.getExtendInfo().getColFields().forEach((col, field) -> {
                if (dims.contains(field)) {
                    col2dim.put(col, field);
                }
            });
        }
        return col2dim;
    }

    /** 是否有扩展区域 */
    public boolean hasExtArea() {
        return positionInfos.stream().anyMatch(p -> p.getExtendInfo() != null);
    }
}
