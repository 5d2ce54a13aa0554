/*
 * Drives the derive-rule list form through scripted Launcher steps for scheme 300043. It checks
 * the results in two places: the messages the form shows and the stored di_deriverule records.
 * open() sets the model and scheme before any list action, and rule() reads one field back by id,
 * so assertions see saved state rather than form state. The export test reuses one Launcher for
 * the export, the override import and the new-only import, so its assertions depend on that order.
 */
package kd.fi.bcm.formplugin.intergration.di;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DiDeriveRuleListPluginTest {

    private static Launcher open() {
        // Model and scheme must be set first so that the list holds the scheme's rules before rows
        // are picked.
        return Launcher.open("di_derive_rule_list", null).play("set:model=1", "set:scheme=300043");
    }

    private static String rule(long id, String field) {
        return QueryServiceHelper.queryOne("di_deriverule", field, new QFilter[]{new QFilter("id", "=", id)}).getString(field);
    }

    @Test
    void enableOnlySavesRulesWhoseStatusChanges() {
        Launcher l = open().play("rows:billlistap:1", "item:toolbarap:btn_enable");
        assertTrue(l.messages().contains("success: 启用成功。"), l.shown().toString());
        assertEquals("1", rule(300112L, "status"));
        // The second enable on the same row finds status already "1", so nothing is saved and only
        // the tip appears.
        l.play("rows:billlistap:1", "item:toolbarap:btn_enable");
        assertTrue(l.messages().contains("tip: 无可启用的数据。"), l.shown().toString());
    }

    @Test
    void exportedRulesImportBackOverridingByNumber() throws Exception {
        Launcher l = open().play("rows:billlistap:0", "item:toolbarap:btn_export");
        // Of all shown lines, the last one starting "client: download " is kept, and substring(17)
        // drops exactly that 17-character prefix to leave the cache URL.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b).get().substring(17);
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = cache.getInputStream(url); XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("R01", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
            book.getSheetAt(0).getRow(1).getCell(1).setCellValue("科目转换2");
            // The added third row has a blank number cell, and the import below still reports one
            // imported row, so that row is not counted.
            book.getSheetAt(0).createRow(2).createCell(0).setCellValue("");
            book.write(out);
        }
        String upload = cache.saveAsUrl("rules.xlsx", out.toByteArray(), 5000);

        l.play("item:toolbarap:btn_import", "upload:btnupload:" + upload, "click:btnok");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: di_membmapimporttip {detail=, isAllSuccess=true, title=成功导入1行。}")),
                l.shown().toString());
        assertEquals("科目转换2", rule(300111L, "name"));

        // Importing the same file in new mode must reject R01, because the override import above
        // left it stored; the header counts as row 1, so the first data row is row 2.
        l.closeChild().play("set:importtype=new", "upload:btnupload:" + upload, "click:btnok");
        assertTrue(l.shown().stream().anyMatch(s -> s.contains("第2行：编码“R01”已存在。") && s.contains("isAllSuccess=false")), l.shown().toString());
    }

    @Test
    void enabledRulesCannotBeDeleted() {
        Launcher l = open().play("rows:billlistap:0", "item:toolbarap:btn_delete", "confirm:yes");
        assertTrue(l.messages().contains("tip: 记录“R01”已启用，无法删除。"), l.shown().toString());
    }
}
