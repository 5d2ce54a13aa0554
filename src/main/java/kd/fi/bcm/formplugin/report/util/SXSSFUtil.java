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

    private SXSSFUtil() {
    }

    /** 在 startRow 处插入 rowCount 行（原有行下移），新行在 startCol 起建 colCount 个单元格 */
    public static void insertRows(Sheet sheet, int startRow, int rowCount, int startCol, int colCount) {
        if (sheet.getLastRowNum() >= startRow && sheet.getPhysicalNumberOfRows() > 0) {
            sheet.shiftRows(startRow, sheet.getLastRowNum(), rowCount);
        }
        for (int r = startRow; r < startRow + rowCount; r++) {
            Row row = sheet.createRow(r);
            for (int c = startCol; c < startCol + colCount; c++) {
                row.createCell(c);
            }
        }
    }

    /** 关闭工作簿与输出流，忽略关闭异常 */
    public static void close(Workbook wb, OutputStream out) {
        try {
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
