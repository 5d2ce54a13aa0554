/*
 * Checks the detail list's export in its plain and linkage views by opening the downloaded
 * workbook with POI. exportedNumbers takes the last "client: download" line the launcher showed
 * and reads that file from the temp file cache. It finds the column headed "number" in row 0 and
 * joins that column's values from the data rows. The test exports the same two list rows twice and
 * expects the linkage entry only after btn_detail_link has switched the view.
 */
package kd.fi.bcm.formplugin.adjust.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

/**
 * 调整抵销分录明细列表(bcm_rptadjust_list_dt)：明细式与明细式(含联动)下的分录导出(引入模板格式)。
 * G01 月报 FY2026 M_M03：P5R-001 与它的联动分录 P5R-001-L。
 */
class RptAdjustDetailListPluginTest {

    @BeforeEach
    @AfterEach
    void freshData() {
        // Runs before and after each test, so both exports read the same starting data.
        StandInDatabase.reset();
    }

    /** 最后下载的文件中各分录的编码(数据从第 5 行起，表头第 1 行为字段标识) */
    private static String exportedNumbers(Launcher l) throws Exception {
        // reduce((a, b) -> b) keeps the last download, so the second export is read rather than
        // the first file; the url is null when nothing was downloaded.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b)
                .map(s -> s.substring("client: download ".length())).orElse(null);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook wb = new XSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            int numberCol = -1;
            // Scans the header row for the "number" field key; if it appears twice, the later
            // column wins.
            for (int c = 0; c < sheet.getRow(0).getLastCellNum(); c++) {
                if ("number".equals(sheet.getRow(0).getCell(c).getStringCellValue())) {
                    numberCol = c;
                }
            }
            StringBuilder numbers = new StringBuilder();
            // Index 4 is the fifth row, where the data starts.
            for (int r = 4; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Missing rows and rows without a number cell are passed over, so blank lines add
                // nothing to the result.
                if (row != null && row.getCell(numberCol) != null) {
                    numbers.append(row.getCell(numberCol).getStringCellValue()).append(' ');
                }
            }
            // trim removes the trailing space, so two entries give "P5R-001 P5R-001-L".
            return numbers.toString().trim();
        }
    }

    @Test
    void exportLeavesLinkageEntriesOutUnlessTheLinkageViewIsChosen() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("cslscheme", 14001L);
        params.put("scenario", 5002L);
        params.put("year", 3003L);
        params.put("period", 4013L);
        params.put("orgId", 1002L);
        params.put("key", "btn_detailed");
        Launcher l = Launcher.open("bcm_rptadjust_list_dt", params);
        // Rows 0 and 1 are selected, but the plain view's export is expected to hold only P5R-001.
        l.play("rows:billlistap:0,1", "item:toolbarap:btn_export");
        assertEquals("P5R-001", exportedNumbers(l));

        // Rows are chosen again after switching to the linkage view, and the second export then
        // includes P5R-001-L.
        l.play("item:toolbarap:btn_detail_link", "rows:billlistap:0,1", "item:toolbarap:btn_export");
        assertEquals("P5R-001 P5R-001-L", exportedNumbers(l));
    }
}
