// Stand-in for the platform's ExportSheetStyle (kd.bos.web.actions.export): the cell styles of an export sheet (head and data).
package kd.bos.web.actions.export;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Workbook;

public class ExportSheetStyle {
    private final CellStyle headStyle;
    private final CellStyle dataStyle;

    public ExportSheetStyle(Workbook wb) {
        headStyle = wb.createCellStyle();
        Font bold = wb.createFont();
        bold.setBold(true);
        headStyle.setFont(bold);
        dataStyle = wb.createCellStyle();
    }

    public CellStyle getHeadStyle() {
        return headStyle;
    }

    public CellStyle getDataStyle() {
        return dataStyle;
    }
}
