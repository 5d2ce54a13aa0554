/*
 * Exercises member-mapping import and export for scheme 300043 with model CM01, and for a public
 * mapping picked under model 1. upload() builds a one-sheet workbook in the temp file cache, and
 * each import form is opened and fed that upload. target() then reads bcm_issinglemap back by
 * mapping id and source number to check what was saved. Row numbers in expected messages count the
 * header as row 1.
 */
package kd.fi.bcm.formplugin.intergration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.DIMemberMapExportImp;

class MemberMapImportTest {

    /** an uploaded workbook with one sheet of rows src number|src name|target number */
    private static String upload(String sheetName, String... rows) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = book.createSheet(sheetName);
            // Row 0 holds only the header, so data starts at sheet index 1, which messages report
            // as row 2.
            sheet.createRow(0).createCell(0).setCellValue("源成员编码");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 1);
                // The -1 limit keeps trailing empty fields, so "|x|" becomes the three cells "",
                // "x" and "" instead of being cut short.
                String[] v = rows[r].split("\\|", -1);
                for (int c = 0; c < v.length; c++) {
                    row.createCell(c).setCellValue(v[c]);
                }
            }
            book.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("map.xlsx", out.toByteArray(), 5000);
        }
    }

    private static DynamicObject target(String keyField, long mapId, String src) {
        return QueryServiceHelper.queryOne("bcm_issinglemap", "targmembnumber,targmembid",
                new QFilter[]{new QFilter(keyField, "=", mapId), new QFilter("srcmembnumber", "=", src)});
    }

    @Test
    void schemeImportOverridesBySourceAndReportsMissingTargets() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("title", "成员映射");
        p.put("schemeId", 300043L);
        p.put("modelNumber", "CM01");
        Launcher l = Launcher.open("di_memberimportstart", p);
        // Of the three rows, the first two name existing targets and the third points at 9999.
        l.play("upload:btnupload:" + upload("科目映射", "1001|库存现金|1122", "1002|银行存款|1001", "1003|其他|9999"), "click:btnok");
        // The 9999 row is the third data row at sheet index 3, reported as row 4, while the other
        // two rows make up the success count of 2.
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("科目映射第4行：目标成员“9999”不存在。") && s.contains("title=导入成功2行")), l.shown().toString());
        // Checks the stored target id as well as the number, so the import resolved target 1122 to
        // a member record.
        assertEquals(2004L, target("dimmapid", 350001L, "1001").getLong("targmembid"));
        // Source 1002 had its target overridden to 1001 by this import.
        assertEquals("1001", target("dimmapid", 350001L, "1002").getString("targmembnumber"));
    }

    @Test
    void deleteFirstImportKeepsTheMappingOfARowThatFails() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("title", "成员映射");
        p.put("schemeId", 300043L);
        p.put("modelNumber", "CM01");
        Launcher.open("di_memberimportstart", p).play("set:importtype=new",
                "upload:btnupload:" + upload("科目映射", "1001|库存现金|9999", "1131|应收账款-旧|9999"), "click:btnok");
        // Both rows fail on target 9999, yet the mapping of 1001 is still present afterwards, so
        // in new mode a failing row keeps its earlier mapping.
        assertTrue(target("dimmapid", 350001L, "1001") != null);
    }

    @Test
    void publicImportWithPickedMappingReplacesItsRows() throws Exception {
        Map<String, Object> p = new HashMap<>();
        p.put("title", "成员映射");
        p.put("modelId", 1L);
        Launcher l = Launcher.open("bcm_pubmemberimportstart", p);
        l.play("click:txttardimmapping", "rows:entryentity:0", "click:btn_ok",
                "upload:btnupload:" + upload("体系对组织", "ORG02|组织二|C02", "|x|"), "click:btnok");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("映射“体系对组织”第3行：源成员编码和目标成员编码不能为空。") && s.contains("title=导入成功1行")),
                l.shown().toString());
        assertEquals(1004L, target("pubmappingid", 300222L, "ORG02").getLong("targmembid"));
        // ORG01 is absent from the file and is gone from mapping 300222 afterwards, so the picked
        // mapping's rows are replaced rather than merged.
        assertEquals(null, target("pubmappingid", 300222L, "ORG01"));
    }

    @Test
    void exportNamesStoredTargetsThatNoLongerExist() {
        DIMemberMapExportImp export = new DIMemberMapExportImp();
        XSSFWorkbook book = export.exportData(300043L, "CM01", Arrays.asList(350001L));
        assertEquals("科目映射", book.getSheetAt(0).getSheetName());
        // getLastRowNum is zero-based, so a value of 2 or more means the header plus at least two
        // data rows.
        assertTrue(book.getSheetAt(0).getLastRowNum() >= 2);
        // The export still builds the sheet and collects a per-sheet error for each stored target
        // that no longer exists.
        assertTrue(export.getErrors().contains("科目映射：目标成员9999已不存在"), export.getErrors().toString());
    }
}
