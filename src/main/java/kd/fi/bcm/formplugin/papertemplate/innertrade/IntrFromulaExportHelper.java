/*
 * Builds the header rows and a shared cell style for the Excel sheet of extended data formula
 * settings; callers write data starting at the row index that buildTableHeader returns.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import java.util.Map;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * 拓展数据公式设置的 Excel 表：第一行为字段标识，第二行为列名，数据从第三行起（引入时按此读取）
 */
public class IntrFromulaExportHelper {

    private IntrFromulaExportHelper() {
    }

    /**
     * 写两行表头（字段标识、列名），列按 headerMap 的顺序；返回数据的起始行号
     */
    public static int buildTableHeader(Map<String, MultiLangEnumBridge> headerMap, Sheet sheet, CellStyle style) {
        Row keyRow = sheet.createRow(0);
        Row nameRow = sheet.createRow(1);
        int col = 0;
        for (Map.Entry<String, MultiLangEnumBridge> header : headerMap.entrySet()) {
            // Columns follow the map's iteration order, so a LinkedHashMap is needed for a stable
            // column layout.
            keyRow.createCell(col).setCellValue(header.getKey());
            keyRow.getCell(col).setCellStyle(style);
            nameRow.createCell(col).setCellValue(header.getValue().loadKDString());
            nameRow.getCell(col).setCellStyle(style);
            // POI measures width in 1/256 of a character, so each column is 20 characters wide.
            sheet.setColumnWidth(col, 20 * 256);
            col++;
        }
        // Rows 0 and 1 hold the headers, so data begins at index 2.
        return 2;
    }

    /** 居中、细边框的单元格样式 */
    public static CellStyle getCellStyle(Workbook wb) {
        CellStyle style = wb.createCellStyle();
        style.setAlignment(HorizontalAlignment.CENTER);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setBorderTop(BorderStyle.THIN);
        style.setBorderBottom(BorderStyle.THIN);
        style.setBorderLeft(BorderStyle.THIN);
        style.setBorderRight(BorderStyle.THIN);
        return style;
    }
}
