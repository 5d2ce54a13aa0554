/*
 * Opens the bcm_invrelareferreport form with member combinations and exports it. It then fetches
 * the download from the temp file cache and checks the sheet with Apache POI. A second run with no
 * combinations must refuse to export.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;

class InvRelaReferReportTest {

    @Test
    void exportsWellFormedCombinationsUnderColumnCaptions() throws Exception {
        // Each combination is a semicolon-separated list: E01;S01;P01;FY2024 has four parts and
        // E02;S01 has two, yet only one data row is expected in the sheet.
        Launcher l = Launcher.open("bcm_invrelareferreport",
                Collections.singletonMap("memCombs", Arrays.asList("E01;S01;P01;FY2024", "E02;S01"))).play("item:toolbarap:bar_export");
        // Takes the last download line and strips its 17-character "client: download " prefix to
        // get the cache key.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b).get().substring(17);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            Row head = book.getSheetAt(0).getRow(0);
            Row row = book.getSheetAt(0).getRow(1);
            assertEquals("组织", head.getCell(0).getStringCellValue());
            assertEquals("E01", row.getCell(0).getStringCellValue());
            assertEquals("FY2024", row.getCell(3).getStringCellValue());
            // getLastRowNum is zero-based, so 1 means the header plus exactly one data row.
            assertEquals(1, book.getSheetAt(0).getLastRowNum());
        }

        Launcher empty = Launcher.open("bcm_invrelareferreport", Collections.singletonMap("memCombs", Collections.emptyList()))
                .play("item:toolbarap:bar_export");
        // With an empty combination list, the export shows a no-data tip instead of a download.
        assertTrue(empty.messages().contains("tip: 找不到要导出的数据，请检查后重试"), empty.shown().toString());
    }
}
