/*
 * Tests export from the role-permission list. With nothing selected, export first asks to confirm
 * two records, yet after "yes" the workbook holds only the RRP01 row. Selecting row 1 and
 * exporting again gives a sheet with only its header row.
 */
package kd.fi.bcm.formplugin.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.launcher.Launcher;

class BcmPermRolePermListPluginTest {

    private static Sheet lastDownload(Launcher l) throws Exception {
        // Takes the newest "client: download " entry and cuts the 17-character prefix to get the
        // temp cache URL.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b).get().substring(17);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            return book.getSheetAt(0);
        }
    }

    @Test
    void exportAfterConfirmKeepsOnlyAssignmentsOfTheConsolidationApp() throws Exception {
        Launcher l = Launcher.open("bcm_perm_rolepermlist", null).play("item:toolbarap:btn_export");
        assertTrue(l.shown().contains("confirm[export_page_perm_role_perm_confirm]: 当前操作将导出2张单据，确定是否导出？ (YesNo)"), l.shown().toString());
        Sheet sheet = lastDownload(l.play("confirm:yes"));
        // A last row number of 1 means the header plus one data row, although the confirmation
        // counted two records.
        assertEquals(1, sheet.getLastRowNum());
        assertEquals("RRP01", sheet.getRow(1).getCell(1).getStringCellValue());

        // No confirm step is played here, yet a new file is read. A last row number of 0 means
        // only the header is written for the selected record.
        sheet = lastDownload(l.play("rows:billlistap:1", "item:toolbarap:btn_export"));
        assertEquals(0, sheet.getLastRowNum());
    }
}
