/*
 * Models a rectangular sheet area as zero-based, inclusive column (x) and row (y) bounds. It is
 * built either from four numbers or by parsing an address such as "B3:D10", and getAreaRangeStr
 * turns it back into an address. parseCell and toColName convert between column letters and
 * indices in opposite directions.
 */
package kd.fi.bcm.common.util;

import java.io.Serializable;

/**
 * 表格区域：X 为列、Y 为行（从 0 开始，含两端）；字符串形式为 Excel 地址，如 "B3:D10"
 */
public class RangeModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer x_start;
    private Integer x_end;
    private Integer y_start;
    private Integer y_end;

    public RangeModel(Integer x_start, Integer x_end, Integer y_start, Integer y_end) {
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
    }

    /**
     * @param range "B3:D10"，单个单元格可写 "B3"
     */
    public RangeModel(String range) {
        // Upper-casing lets "b3:d10" parse like "B3:D10". A string without ':' is a single cell,
        // so start and end are the same. A null range throws.
        String[] parts = range.trim().toUpperCase().split(":");
        int[] start = parseCell(parts[0]);
        int[] end = parts.length > 1 ? parseCell(parts[1]) : start;
        // min and max put reversed corners in order: "D10:B3" gives x 1..3 and y 2..9, and prints
        // back as "B3:D10".
        this.x_start = Math.min(start[0], end[0]);
        this.x_end = Math.max(start[0], end[0]);
        this.y_start = Math.min(start[1], end[1]);
        this.y_end = Math.max(start[1], end[1]);
    }

    /** {列, 行}，从 0 开始 */
    private static int[] parseCell(String cell) {
        int col = 0;
        int i = 0;
        while (i < cell.length() && Character.isLetter(cell.charAt(i))) {
            // Letters are read as base 26 with A=1: "AB12" gives 1*26+2 = 28, returned as column
            // 27 and row 11. A row part that is not a number makes Integer.parseInt throw
            // NumberFormatException.
            col = col * 26 + (cell.charAt(i) - 'A' + 1);
            i++;
        }
        int row = Integer.parseInt(cell.substring(i));
        return new int[]{col - 1, row - 1};
    }

    private static String toColName(int col) {
        StringBuilder sb = new StringBuilder();
        int c = col + 1;
        while (c > 0) {
            // Reverses parseCell: column 27 becomes c=28, which gives 'B' and then 'A', each
            // prepended, to make "AB".
            int m = (c - 1) % 26;
            sb.insert(0, (char) ('A' + m));
            c = (c - 1) / 26;
        }
        return sb.toString();
    }

    public Integer getX_start() {
        return x_start;
    }

    public Integer getX_end() {
        return x_end;
    }

    public Integer getY_start() {
        return y_start;
    }

    public Integer getY_end() {
        return y_end;
    }

    public Integer getRowSize() {
        // Both ends count, so y 2..9 gives 8 rows. Unboxing throws if a bound is null, whereas the
        // in-area checks return false.
        return y_end - y_start + 1;
    }

    public Integer getColSize() {
        return x_end - x_start + 1;
    }

    public String getAreaRangeStr() {
        return toColName(x_start) + (y_start + 1) + ":" + toColName(x_end) + (y_end + 1);
    }

    @Override
    public String toString() {
        return getAreaRangeStr();
    }

    /** Whether the row lies within the rows of the range (ends included). */
    public boolean isRowInArea(int row) {
        return y_start != null && y_end != null && row >= y_start && row <= y_end;
    }

    /** Whether the column lies within the columns of the range (ends included). */
    public boolean isColInArea(int col) {
        return x_start != null && x_end != null && col >= x_start && col <= x_end;
    }

    /** Whether the cell lies within the range. */
    public boolean checkIsInArea(kd.fi.bcm.spread.domain.Cell cell) {
        return cell != null && isRowInArea(cell.getRow()) && isColInArea(cell.getCol());
    }
}
