/*
 * Builds a dimension-number to member-number map for each multidimensional data cell on the first
 * sheet and stores it under DIM_FILTER. Members are added in layers: viewpoint dimensions, then
 * page dimensions, then the row and column dimensions of every area that contains the cell, then
 * the cell's own members. Each layer overwrites the same dimension key, so the most specific
 * source wins. The LinkedHashMap keeps the order in which each dimension was first added.
 */
package kd.fi.bcm.spread.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * 数据单元格的取数维度：视点维度、页面维度的成员，单元格所在区域的行列维度成员，再以单元格自己的成员覆盖；
 * 记在单元格的 {@link #DIM_FILTER} 中
 */
public class CellDimFilterUtil {

    /** 单元格用户对象：维度编码 -> 成员编码 */
    public static final String DIM_FILTER = "dimfilter";

    private CellDimFilterUtil() {
    }

    /**
     * Only sheet 0 is visited, and cells that are not multidimensional data cells get no filter.
     */
    public static void cellDimFilterBuild(SpreadManager sm) {
        Map<String, String> common = new LinkedHashMap<>(16);
        put(common, sm.getFilter().getViewPointDomain().getDimensions());
        put(common, sm.getFilter().getPageDomain().getDimensions());
        sm.getBook().getSheet(0).iteratorCells(cell -> {
            if (!cell.isMdDataDomain()) {
                return;
            }
            // Each cell gets its own copy, so area and cell members written for one cell never
            // leak into the shared viewpoint and page layer.
            Map<String, String> filter = new LinkedHashMap<>(common);
            for (kd.fi.bcm.spread.domain.view.builder.PositionInfo ps : sm.getAreaManager().getPostionInfoSet()) {
                // A cell can fall inside several areas; each matching area writes in turn, so the
                // one visited last decides any dimension they share.
                if (ps.contains(cell.getRow(), cell.getCol())) {
                    put(filter, ps.getRowDomain().getDimensions());
                    put(filter, ps.getColDomain().getDimensions());
                }
            }
            // Null members are already dropped, and members without a dimension are skipped
            // because they have no key. Example: common maps Entity to E1, and the cell holds
            // Entity E2, so the filter ends with Entity E2.
            for (IDimMember m : cell.getNotNullMemberUserObject()) {
                if (m.getDimension() != null) {
                    filter.put(m.getDimension().getNumber(), m.getNumber());
                }
            }
            cell.setUserObject(DIM_FILTER, filter);
        });
    }

    /**
     * Takes only the first member of each dimension; a dimension with no members adds nothing and
     * keeps any earlier value.
     */
    private static void put(Map<String, String> filter, java.util.List<IDimension> dims) {
        for (IDimension d : dims) {
            if (!d.getMembers().isEmpty()) {
                filter.put(d.getNumber(), d.getMembers().get(0).getNumber());
            }
        }
    }
}
