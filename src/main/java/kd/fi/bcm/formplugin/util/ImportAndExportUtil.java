/*
 * Writes a single-sheet xlsx in memory and stores the bytes in the platform temp file cache,
 * returning the URL from saveAsUrl. export lays out row 0 as the header from tuple.item2 and each
 * array of tuple.item3 as the next row, then hands the workbook to writeFile. IO errors surface as
 * a KDBizException carrying only the message.
 */
package kd.fi.bcm.formplugin.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.ThreeTuple;
import kd.bos.exception.KDBizException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 引入引出：把工作簿写成临时文件并返回下载地址
 */
public class ImportAndExportUtil {

    private ImportAndExportUtil() {
    }

    /**
     * 导出一个表格：tuple 为 (表名, 表头, 行数据)，返回下载地址
     */
    public static String export(String fileName, ThreeTuple<String, String[], List<String[]>> tuple) {
        try (Workbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(tuple.item1);
            Row header = sheet.createRow(0);
            String[] captions = tuple.item2;
            for (int i = 0; i < captions.length; i++) {
                header.createCell(i).setCellValue(captions[i]);
            }
            // Data starts at row 1 below the header; a row may be shorter or longer than the
            // header, since each value simply goes to its own column index.
            int rowIndex = 1;
            for (String[] values : tuple.item3) {
                Row row = sheet.createRow(rowIndex++);
                for (int i = 0; i < values.length; i++) {
                    row.createCell(i).setCellValue(values[i]);
                }
            }
            return writeFile(workbook, fileName);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 工作簿存为临时文件 fileName.xlsx，返回下载地址
     */
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            // The .xlsx suffix is appended here, so callers pass the name without it.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", out.toByteArray(), 5000);
        }
    }
}
