/*
 * Runs CheckDetailExportTask through the task player for check records 700501 and 700502 and
 * parses the JSON data of its done line. It then opens the workbook the task stored in the temp
 * file cache under fileUrl. The assertions fix the sheet layout: entry rows carry the template and
 * account, subtotal rows carry the labelled totals, and the adjustment number appears on a later
 * row.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;

class CheckDetailExportTaskTest {

    @Test
    void exportWritesEntryRowsAndSubtotalPerRecord() throws Exception {
        // The ids value is a JSON array and modelId and userScale carry type prefixes; createType
        // and showStyle are plain text.
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.formplugin.check.CheckDetailExportTask"
                + "?modelId=long:1&ids=json:[700501,700502]&createType=2&showStyle=number&userScale=int:2");
        // get() fails the test with NoSuchElementException if the task never printed its done
        // line.
        String line = l.shown().stream().filter(s -> s.startsWith("task: done data=")).findFirst().get();
        JSONObject data = JSON.parseObject(line.substring("task: done data=".length()));
        assertEquals(true, data.getBoolean("success"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(data.getString("fileUrl"));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // getLastRowNum is zero-based, so 6 means seven rows including the header.
            assertEquals(6, sheet.getLastRowNum());
            Row first = sheet.getRow(1);
            assertEquals("CKT01", first.getCell(0).getStringCellValue());
            assertEquals("1122", first.getCell(4).getStringCellValue());
            assertEquals(100d, first.getCell(5).getNumericCellValue());
            // Row 3 is the first record's subtotal: the label is in column 4, and the 10 in column
            // 7 equals the 100 of row 1 less the 90 in column 6.
            Row subtotal = sheet.getRow(3);
            assertEquals("小计", subtotal.getCell(4).getStringCellValue());
            assertEquals(90d, subtotal.getCell(6).getNumericCellValue());
            assertEquals(10d, subtotal.getCell(7).getNumericCellValue());
            assertEquals("ADJ-0001", sheet.getRow(6).getCell(11).getStringCellValue());
        }
    }
}
