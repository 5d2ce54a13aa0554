/*
 * Holds one data area of a template: its address text and the row and column dimension entries
 * that belong to it. The address is fixed at construction, while the two lists are handed out
 * live, so callers add entries to them in place.
 */
package kd.fi.bcm.business.template.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 模板上的一个数据区域：区域地址（如 "B3:F10"）及其行维度、列维度
 */
public class AreaRangeEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String areaRange;
    private final List<RowDimensionEntry> rowDimEntries = new ArrayList<>(4);
    private final List<ColDimensionEntry> colDimEntries = new ArrayList<>(4);

    public AreaRangeEntry(String areaRange) {
        this.areaRange = areaRange;
    }

    public String getAreaRange() {
        return areaRange;
    }

    /** 区域左上角的单元格地址，如 "A5:C10" 为 "A5" */
    public String getStartPosition() {
        // Takes the text before the first colon; an address with no colon, such as "B3", comes
        // back whole.
        return areaRange.split(":")[0];
    }

    public List<RowDimensionEntry> getRowDimEntries() {
        return rowDimEntries;
    }

    public List<ColDimensionEntry> getColDimEntries() {
        return colDimEntries;
    }
}
