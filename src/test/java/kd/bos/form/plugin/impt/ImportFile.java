package kd.bos.form.plugin.impt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;

/**
 * An import file for tests: the rows given (the first one the field keys) in a workbook kept as a temporary file; gives its url. A
 * number is written as a number cell, as Excel keeps a typed number.
 */
public final class ImportFile {

    private ImportFile() {
    }

    public static String of(Object[]... rows) {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
            // Sheet row r is rows[r], so the field keys land in row 0.
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    // The value goes through doubleValue, so a long above 2^53 loses precision:
                    // 9007199254740993 is stored as 9007199254740992.
                    if (rows[r][c] instanceof Number) {
                        row.createCell(c).setCellValue(((Number) rows[r][c]).doubleValue());
                    } else {
                        // Any value that is not a number must be a String, or the cast throws
                        // ClassCastException.
                        row.createCell(c).setCellValue((String) rows[r][c]);
                    }
                }
            }
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("import.xlsx", out.toByteArray(), 600);
        } catch (IOException e) {
            // The IOException is wrapped unchecked, so tests calling this need no throws clause.
            throw new IllegalStateException(e);
        }
    }
}
