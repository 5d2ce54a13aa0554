/*
 * Opens the template export form, takes its first plug-in as CheckTmplExportPlugin and calls
 * export for model 1's templates, then reads the workbook back from the temp file cache. Columns
 * are found through the field keys in header row 0, so the checks do not depend on column order.
 * They check that the bill row carries number CKT01 and its check configuration written as
 * AuditTrail, and that the template's accounts appear one per row.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;

class CheckTmplExportPluginTest {

    @Test
    void templatesAreWrittenInImportLayoutWithCheckDimensionsResolved() throws Exception {
        Launcher l = Launcher.open("bcm_checktmplexport", Collections.singletonMap("KEY_MODEL_ID", 1L));
        // The plug-in is taken by position, so the cast expects CheckTmplExportPlugin to be the
        // first one registered.
        CheckTmplExportPlugin plugin = (CheckTmplExportPlugin) l.view().getService(FormViewPluginProxy.class).getPlugIns().get(0);
        // export returns a URL into the temp file cache; its name parameter starts with 对账模板_.
        String url = plugin.export("bcm", "bcm_checktmpl", 1L, new QFilter[]{new QFilter("model", "=", 1L)}, 0L, "bcm_checktmpl");
        assertTrue(url.contains("name=对账模板_"), url);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Map<String, Integer> cols = new HashMap<>();
            // Maps each header field key to its column index.
            sheet.getRow(0).forEach(c -> cols.put(c.getStringCellValue(), c.getColumnIndex()));
            // Template data starts on row 4, and row 5 holds the next entry, account 1001.
            Row bill = sheet.getRow(4);
            assertEquals("CKT01", bill.getCell(cols.get("number")).getStringCellValue());
            // check configuration 7 is the audit trail dimension
            assertEquals("AuditTrail", bill.getCell(cols.get("checkconfignumber")).getStringCellValue());
            assertEquals("1122", bill.getCell(cols.get("entryentity.account")).getStringCellValue());
            assertEquals("1001", sheet.getRow(5).getCell(cols.get("entryentity.account")).getStringCellValue());
        }
    }
}
