/*
 * Runs the multi-report export task for intercompany reports and inspects the file it records in
 * bcm_exporturllist. The run helper serializes an export service carrying model 1, the report ids,
 * the pack flag and the zip name, and passes it to the task as its service parameter. It then
 * reads back the recorded url, which the tests open from the temp file cache. Without packing the
 * result is an xlsx workbook; with packing the workbooks go into one zip whose entry names are
 * made unique.
 */
package kd.fi.bcm.formplugin.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.innertrade.export.IntrReportMultiExportService;

class IntrReportMultiExportTaskTest {

    /**
     * Reset after each test, since each run adds an export record and one test inserts an extra
     * report.
     */
    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /**
     * Reads one export record for model 1 once the task has run.
     */
    private static DynamicObject run(boolean pack, Long... reportIds) {
        String service = ObjectSerialUtil.toByteSerialized(
                new IntrReportMultiExportService(1L, Arrays.asList(reportIds), pack, "intr.zip"));
        Launcher.tasks().play("task:kd.fi.bcm.formplugin.innertrade.export.IntrReportMultiExportTask?service=" + service);
        return QueryServiceHelper.queryOne("bcm_exporturllist", "url,filename,type,model",
                new QFilter[]{new QFilter("model", "=", 1L)});
    }

    @Test
    void eachReportBecomesOneWorkbookRecordedInTheUrlList() throws Exception {
        DynamicObject file = run(false, 700601L);
        // The unpacked file name carries a further suffix after the report name parts, while the
        // zip entry in the next test has none. Type 4 is expected on the record.
        assertTrue(file.getString("filename").startsWith("合并层长投底稿_C01_FY2025_M_M01_"));
        assertEquals("4", file.getString("type"));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.getString("url"));
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            assertEquals("交易金额", sheet.getRow(0).getCell(2).getStringCellValue());
            assertEquals(1200.5d, sheet.getRow(1).getCell(2).getNumericCellValue());
            // The workbook has a header row 0, a data row with 1200.5 in column 2, and a last row
            // index of 2, so three rows in all.
            assertEquals(2, sheet.getLastRowNum());
        }
    }

    @Test
    void packDownloadZipsTheWorkbooks() throws Exception {
        DynamicObject file = run(true, 700601L);
        // With packing, the recorded name is built from the intr.zip name given to the service,
        // starting with intr_ and ending with .zip.
        assertTrue(file.getString("filename").startsWith("intr_") && file.getString("filename").endsWith(".zip"));
        try (ZipInputStream zip = new ZipInputStream(
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.getString("url")))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("合并层长投底稿_C01_FY2025_M_M01.xlsx", entry.getName());
        }
    }

    @Test
    void packDownloadKeepsTwoReportsThatDifferOnlyInCurrency() throws Exception {
        // Copies report 700601 as 700602 with every column the same except currency 6003, so both
        // reports produce the same workbook name.
        DB.execute(BCMConstant.DBROUTE, "INSERT INTO t_bcm_intrreport (fid, fmodelid, ftemplateid, fentityid, fscenarioid, fyearid, fperiodid,"
                + " fcurrencyid, freportstatus, fgentype) SELECT 700602, fmodelid, ftemplateid, fentityid, fscenarioid, fyearid, fperiodid,"
                + " 6003, freportstatus, fgentype FROM t_bcm_intrreport WHERE fid = 700601");
        DynamicObject file = run(true, 700601L, 700602L);
        try (ZipInputStream zip = new ZipInputStream(
                CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(file.getString("url")))) {
            assertEquals("合并层长投底稿_C01_FY2025_M_M01.xlsx", zip.getNextEntry().getName());
            // The second identical name gets (1) before the extension, so both workbooks stay in
            // the zip.
            assertEquals("合并层长投底稿_C01_FY2025_M_M01(1).xlsx", zip.getNextEntry().getName());
        }
    }
}
