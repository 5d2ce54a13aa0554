/*
 * Helpers over Apache POI sheets for reshaping a report workbook before it is written out. They
 * insert rows or columns and copy the style of the neighbouring row or column into the new cells,
 * widen merged regions that span an inserted column, write formulas and typed cell values, and
 * close the workbook together with its stream. The XSSF variants record each style index they copy
 * into the caller's styles map, so the caller can collect the styles the new cells use. A workable
 * order is to insert columns, then widen merged regions with the same column map, then write
 * formulas at their final addresses.
 */
package kd.fi.bcm.formplugin.report.util;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Excel 工具
 */
public class SXSSFUtil {

    /**
     * Holds static helpers only, so no instance is ever created.
     */
    private SXSSFUtil() {
    }

    /** 在 startRow 处插入 rowCount 行（原有行下移），新行在 startCol 起建 colCount 个单元格 */
    public static void insertRows(Sheet sheet, int startRow, int rowCount, int startCol, int colCount) {
        // Rows are shifted only when some exist at or below startRow. On an empty sheet, or when
        // startRow lies past the last row, the new rows are simply created.
        if (sheet.getLastRowNum() >= startRow && sheet.getPhysicalNumberOfRows() > 0) {
            // Rows startRow..last move down by rowCount. For example, startRow 3 with rowCount 2
            // moves rows 3..last to 5..last+2, which frees rows 3 and 4.
            sheet.shiftRows(startRow, sheet.getLastRowNum(), rowCount);
        }
        for (int r = startRow; r < startRow + rowCount; r++) {
            // createRow puts a new row object at r, and after the shift those slots are free.
            Row row = sheet.createRow(r);
            for (int c = startCol; c < startCol + colCount; c++) {
                row.createCell(c);
            }
        }
    }

    /** 单元格写值：数值（含 BigDecimal）、日期、布尔按类型写，其余写文本，null 清空 */
    public static void setCellValue(org.apache.poi.xssf.usermodel.XSSFCell cell, Object value) {
        // A null value blanks the cell rather than writing the text "null".
        if (value == null) {
            cell.setBlank();
        } else if (value instanceof Number) {
            // Every Number, BigDecimal and Long included, is stored as a double, so values beyond
            // double precision lose digits.
            cell.setCellValue(((Number) value).doubleValue());
        } else if (value instanceof java.util.Date) {
            // Dates are tested before the toString fallback so they are stored as date values; how
            // they display depends on the cell's number format.
            cell.setCellValue((java.util.Date) value);
        } else if (value instanceof Boolean) {
            cell.setCellValue((Boolean) value);
        } else {
            cell.setCellValue(value.toString());
        }
    }

    /** 单元格按类型取文本：公式取公式文本，数值取不带多余零的数，空为空串 */
    public static String toString(org.apache.poi.xssf.usermodel.XSSFCell cell, org.apache.poi.ss.usermodel.CellType cellType) {
        // The caller supplies the type, so a formula cell can be read as its formula text instead
        // of its cached result.
        switch (cellType) {
            case FORMULA:
                return cell.getCellFormula();
            case NUMERIC:
                // BigDecimal.valueOf uses the double's shortest decimal form, trailing zeros are
                // stripped, and plain notation avoids exponents. For example, 12.50 gives "12.5",
                // 100.0 gives "100" and 1.0E7 gives "10000000".
                return java.math.BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue();
            // BLANK, ERROR and any other type give an empty string.
            default:
                return "";
        }
    }

    /** 单元格写数值 */
    public static void setCellValue(org.apache.poi.xssf.usermodel.XSSFCell cell, java.math.BigDecimal value) {
        // The cast selects the Object overload, so the value goes through the Number branch
        // instead of this method calling itself.
        setCellValue(cell, (Object) value);
    }

    /**
     * 在 startCol 处插入 colCount 列（0..maxRow 行、startCol..maxCol 列右移），新单元格取左边一列的样式
     */
    public static void insertCol(org.apache.poi.xssf.usermodel.XSSFSheet sheet, Integer startCol, Integer colCount,
            Integer maxRow, Integer maxCol, java.util.Map<Object, Short> styles) {
        // Columns startCol..maxCol move right by colCount. Math.max keeps the range valid when
        // maxCol is left of startCol. For example, startCol 2, colCount 3 and maxCol 5 move
        // columns 2..5 to 5..8.
        sheet.shiftColumns(startCol, Math.max(maxCol, startCol), colCount);
        // Rows are walked up to the larger of maxRow and the sheet's last row, so rows beyond the
        // caller's bound also get cells in the new columns.
        for (int r = 0; r <= Math.max(maxRow, sheet.getLastRowNum()); r++) {
            org.apache.poi.xssf.usermodel.XSSFRow row = sheet.getRow(r);
            if (row == null) {
                continue;
            }
            // Styles come from the column just left of the insertion point. An insertion at column
            // 0 has no such column, so its new cells keep the default style.
            org.apache.poi.xssf.usermodel.XSSFCell left = startCol > 0 ? row.getCell(startCol - 1) : null;
            for (int c = startCol; c < startCol + colCount; c++) {
                // An existing cell at c is reused and a missing one is created, so each existing
                // row ends up with cells across the inserted range.
                org.apache.poi.xssf.usermodel.XSSFCell cell = row.getCell(c) == null ? row.createCell(c) : row.getCell(c);
                if (left != null) {
                    cell.setCellStyle(left.getCellStyle());
                    // The style index is used as both key and value.
                    styles.putIfAbsent(left.getCellStyle().getIndex(), left.getCellStyle().getIndex());
                }
            }
        }
        for (int c = startCol; c < startCol + colCount; c++) {
            // New columns take the width of the column on their left. At column 0 they take the
            // width of column startCol+colCount, which is the shifted original first column.
            sheet.setColumnWidth(c, sheet.getColumnWidth(startCol > 0 ? startCol - 1 : startCol + colCount));
        }
    }

    /**
     * 在 startRow 处插入 rowCount 行（其后的行下移），新行 0..maxCol 列取上一行的样式
     */
    public static void insertRows(org.apache.poi.xssf.usermodel.XSSFSheet sheet, Integer startRow, Integer rowCount,
            Integer maxRow, Integer maxCol, java.util.Map<Object, Short> styles) {
        if (sheet.getLastRowNum() >= startRow) {
            // The shift runs to the larger of the last row and maxRow.
            sheet.shiftRows(startRow, Math.max(sheet.getLastRowNum(), maxRow), rowCount);
        }
        // This is read after the shift; row startRow-1 does not move, so it is the row directly
        // above the insertion. At row 0 there is no source row, and the new rows keep the default
        // style and height.
        org.apache.poi.xssf.usermodel.XSSFRow above = startRow > 0 ? sheet.getRow(startRow - 1) : null;
        for (int r = startRow; r < startRow + rowCount; r++) {
            org.apache.poi.xssf.usermodel.XSSFRow row = sheet.createRow(r);
            // Cells 0..maxCol inclusive are created in each new row. A cell copies the style of
            // the same column in the row above when that cell exists.
            for (int c = 0; c <= maxCol; c++) {
                org.apache.poi.xssf.usermodel.XSSFCell cell = row.createCell(c);
                org.apache.poi.xssf.usermodel.XSSFCell src = above == null ? null : above.getCell(c);
                if (src != null) {
                    cell.setCellStyle(src.getCellStyle());
                    styles.putIfAbsent(src.getCellStyle().getIndex(), src.getCellStyle().getIndex());
                }
            }
            if (above != null) {
                // Each new row copies the height of the row above.
                row.setHeight(above.getHeight());
            }
        }
    }

    /**
     * 插入列后，跨过插入位置的合并区域（插入的行之上的）随插入的列数加宽
     */
    public static void addMergedRegion(org.apache.poi.xssf.usermodel.XSSFSheet sheet, java.util.Map<Integer, Integer> insertCols,
            Integer insertRow) {
        java.util.List<org.apache.poi.ss.util.CellRangeAddress> regions = sheet.getMergedRegions();
        java.util.List<Integer> removed = new java.util.ArrayList<>();
        java.util.List<org.apache.poi.ss.util.CellRangeAddress> widened = new java.util.ArrayList<>();
        // Regions whose first row is at or below insertRow are left alone. When insertRow is null,
        // every region is checked.
        for (int i = 0; i < regions.size(); i++) {
            org.apache.poi.ss.util.CellRangeAddress region = regions.get(i);
            if (insertRow != null && region.getFirstRow() >= insertRow) {
                continue;
            }
            int add = 0;
            for (java.util.Map.Entry<Integer, Integer> e : insertCols.entrySet()) {
                // A region is widened for an insertion at key k when it starts left of k and ends
                // at k-1 or later. For example, a region over columns 1..3 with insertCols {4: 2}
                // passes (1<4 and 3>=3) and becomes 1..5, while a region 4..6 does not, because it
                // starts at the key.
                if (region.getFirstColumn() < e.getKey() && region.getLastColumn() >= e.getKey() - 1) {
                    add += e.getValue();
                }
            }
            if (add > 0) {
                // Indexes are collected and removed together after the loop, so positions in
                // regions stay valid during the loop.
                removed.add(i);
                widened.add(new org.apache.poi.ss.util.CellRangeAddress(region.getFirstRow(), region.getLastRow(),
                        region.getFirstColumn(), region.getLastColumn() + add));
            }
        }
        if (!removed.isEmpty()) {
            sheet.removeMergedRegions(removed);
            // The widened copies are added only after the old regions are removed;
            // addMergedRegionUnsafe skips POI's overlap checks.
            widened.forEach(sheet::addMergedRegionUnsafe);
        }
    }

    /** 写入公式（r, c, f） */
    public static void updateFormula(java.util.List<java.util.Map<String, Object>> formulas,
            org.apache.poi.xssf.usermodel.XSSFSheet sheet) {
        for (java.util.Map<String, Object> f : formulas) {
            // Each map supplies row r and column c as zero-based numbers and formula f. A missing
            // r or c throws a NullPointerException at the cast's unboxing.
            int r = ((Number) f.get("r")).intValue();
            int c = ((Number) f.get("c")).intValue();
            // The row and cell are created when absent, so formulas can be written outside the
            // current used range.
            org.apache.poi.xssf.usermodel.XSSFRow row = sheet.getRow(r) == null ? sheet.createRow(r) : sheet.getRow(r);
            org.apache.poi.xssf.usermodel.XSSFCell cell = row.getCell(c) == null ? row.createCell(c) : row.getCell(c);
            String formula = String.valueOf(f.get("f"));
            // POI takes formula text without the leading "=", so it is stripped; "=SUM(A1:A3)" is
            // stored as "SUM(A1:A3)".
            cell.setCellFormula(formula.startsWith("=") ? formula.substring(1) : formula);
        }
    }

    /** startRow 起插入的行中没有样式的单元格取原来那行（startRow - 1）同列的样式 */
    public static void setOrgRowStyle(org.apache.poi.xssf.usermodel.XSSFWorkbook workbook, int startRow) {
        // Only the first sheet is handled, and only its single row at startRow.
        org.apache.poi.xssf.usermodel.XSSFSheet sheet = workbook.getSheetAt(0);
        org.apache.poi.xssf.usermodel.XSSFRow org = startRow > 0 ? sheet.getRow(startRow - 1) : null;
        org.apache.poi.xssf.usermodel.XSSFRow row = sheet.getRow(startRow);
        if (org == null || row == null) {
            return;
        }
        for (org.apache.poi.ss.usermodel.Cell c : row) {
            org.apache.poi.xssf.usermodel.XSSFCell src = org.getCell(c.getColumnIndex());
            // Style index 0 is the workbook default and is treated here as having no style; cells
            // with any other style are left unchanged.
            if (src != null && c.getCellStyle().getIndex() == 0) {
                c.setCellStyle(src.getCellStyle());
            }
        }
    }

    /** 关闭工作簿与输出流，忽略关闭异常 */
    public static void close(Workbook wb, OutputStream out) {
        try {
            // The stream is closed before the workbook. Each close has its own try, so a failure
            // in one does not skip the other.
            if (out != null) {
                out.close();
            }
        } catch (IOException ignore) {
            // 关闭失败不影响结果
        }
        try {
            if (wb != null) {
                wb.close();
            }
        } catch (IOException ignore) {
            // 关闭失败不影响结果
        }
    }
}
