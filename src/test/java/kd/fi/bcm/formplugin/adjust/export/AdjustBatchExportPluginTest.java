/*
 * Drives the batch export page for adjustment entries, always with the same model, scenario, year,
 * period and org parameters. Confirming an export shows a client download of a zip; downloaded()
 * reads that zip from the temp file cache into one workbook per entry, and the tests check sheets
 * per org and cell text. Other tests save an export plan, make it the user's default, delete it,
 * and add a file name item. One test loads a plan whose column config lists a dimension field the
 * model lacks. The database is reset before and after each test, because the tests write plans,
 * user config and entry rows.
 */
package kd.fi.bcm.formplugin.adjust.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 分录批量导出(bcm_adjustbatchexport)：导出任务、方案保存与设为默认、文件命名规则。
 */
class AdjustBatchExportPluginTest {

    /** CM01 月报 FY2026 M_M01，组织 G01 及其下级 */
    private static Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        p.put("scenario", 5002L);
        p.put("year", 3003L);
        p.put("period", 4011L);
        p.put("org", 1002L);
        p.put("orgscope", "50");
        return p;
    }

    @BeforeEach
    @AfterEach
    void freshData() {
        // Resetting on both sides keeps saved plans, default-plan rows and the linkage update from
        // reaching other tests.
        StandInDatabase.reset();
    }

    /** 下载的压缩包里各 Excel 文件：文件名 -> 工作簿 */
    private static Map<String, XSSFWorkbook> downloaded(Launcher l) throws IOException {
        // The last download message wins, because one page may export twice; the text after the
        // prefix is the zip's url in the temp file cache.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b)
                .map(s -> s.substring("client: download ".length())).orElse(null);
        assertNotNull(url, l.shown().toString());
        Map<String, XSSFWorkbook> files = new LinkedHashMap<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             ZipInputStream zip = new ZipInputStream(in, Charset.forName("GBK"))) {
            // Each entry is read fully into memory in 4 KB chunks and parsed as its own workbook,
            // keyed by entry name in zip order.
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns -1 at the end of an entry; the loop stops at any count of 0 or
                // less.
                for (int n = zip.read(buf); n > 0; n = zip.read(buf)) {
                    out.write(buf, 0, n);
                }
                files.put(e.getName(), new XSSFWorkbook(new ByteArrayInputStream(out.toByteArray())));
            }
        }
        return files;
    }

    /**
     * A missing row or cell gives null instead of throwing, so the assertion can report the empty
     * spot.
     */
    private static String text(Sheet sheet, int row, int col) {
        Row r = sheet.getRow(row);
        Cell c = r == null ? null : r.getCell(col);
        // For a numeric cell, toString gives Java's double text, so a debit of 100 reads as 100.0.
        return c == null ? null : c.toString();
    }

    @Test
    void exportWritesOneSheetPerOrgWithTheEntries() throws IOException {
        Launcher l = Launcher.open("bcm_adjustbatchexport", params()).play("item:toolbarap:bar_confirm");
        Map<String, XSSFWorkbook> files = downloaded(l);
        assertEquals(1, files.size(), files.keySet().toString());
        XSSFWorkbook wb = files.values().iterator().next();
        // G01 (ADJ-001) and C01 (ADJ-002) have entries; C02 has none and gets no sheet
        assertEquals(2, wb.getNumberOfSheets());
        Sheet g01 = wb.getSheet("G01");
        assertNotNull(g01);
        assertEquals("单据编号", text(g01, 0, 0));
        assertEquals("ADJ-001", text(g01, 1, 0));
        // header: number, name, business type, description, group, seq, 14 dimensions, debit, credit
        assertEquals("借方", text(g01, 0, 20));
        assertEquals("C01 子公司一", text(g01, 1, 6));
        assertEquals("100.0", text(g01, 1, 20));
        // Each export also records one row of type 3 for the model in bcm_exporturllist.
        assertEquals(1, QueryServiceHelper.query("bcm_exporturllist", "id",
                new QFilter[]{new QFilter("model", "=", 1L), new QFilter("type", "=", "3")}).size());
    }

    @Test
    void linkageCreatedEntriesAreLeftOutUnlessIncluded() throws IOException {
        // Marks entry 500302 as created by linkage from 500301; with isincludelink false it is
        // left out, the sheet of its org disappears, and only G01 remains.
        DB.update(DBRoute.base, "UPDATE t_bcm_rptadjust SET flinkagelinksource = ? WHERE fid = ?", new Object[]{500301L, 500302L});
        Launcher l = Launcher.open("bcm_adjustbatchexport", params()).play("set:isincludelink=false", "item:toolbarap:bar_confirm");
        XSSFWorkbook wb = downloaded(l).values().iterator().next();
        assertEquals(1, wb.getNumberOfSheets());
        assertEquals("G01", wb.getSheetName(0));

        // On the same page with the flag turned on, the linked entry comes back and so do both
        // sheets.
        l.play("set:isincludelink=true", "item:toolbarap:bar_confirm");
        assertEquals(2, downloaded(l).values().iterator().next().getNumberOfSheets());
    }

    @Test
    void savedPlanBecomesTheUsersDefault() {
        // Saves the current settings as plan 月度导出 with an empty description, and the page then
        // shows it as the current plan.
        Launcher l = Launcher.open("bcm_adjustbatchexport", params())
                .play("item:toolbarap:bar_plansave", "set:name=月度导出", "set:description=", "click:btnok");
        assertEquals("月度导出", l.view().getModel().getValue("currentplan"));
        long planId = QueryServiceHelper.queryOne("bcm_adjustexportplan", "id",
                new QFilter[]{new QFilter("name", "=", "月度导出")}).getLong("id");

        // Selects row 0 of the plan list and sets it as default; the user config row for user 2
        // and model 1 then holds the plan's id.
        l.play("item:toolbarap:bar_planlist", "rows:billlistap:0", "click:btn_default");
        assertEquals(planId, QueryServiceHelper.queryOne("bcm_adjustuserconfig", "adjustexportplan",
                new QFilter[]{new QFilter("user", "=", 2L), new QFilter("model", "=", 1L)}).getLong("adjustexportplan"));
        // a new export page starts from the default plan
        assertEquals("月度导出", Launcher.open("bcm_adjustbatchexport", params()).view().getModel().getValue("currentplan"));
    }

    @Test
    void savedPlanSaysItsNameAndReloadsWithItsJoiners() {
        // After saving, the name link of row 0 in the plan list reloads the plan, and the file
        // name label then shows its joined items.
        Launcher l = Launcher.open("bcm_adjustbatchexport", params())
                .play("item:toolbarap:bar_plansave", "set:name=季度导出", "set:description=", "click:btnok",
                        "item:toolbarap:bar_planlist", "link:billlistap:name:0");
        assertTrue(l.messages().contains("success: 季度导出保存成功。"), l.shown().toString());
        // The label is set more than once on this page, so only its last text is checked.
        String label = l.shown().stream().filter(s -> s.startsWith("text: fileclick = ")).reduce((a, b) -> b).get();
        assertEquals("text: fileclick = 财年名称_期间名称", label);
    }

    @Test
    void deletingAPlanDropsItAsAnyUsersDefault() {
        // The plan is made the default before it is deleted, so the test can check that the user
        // config row is deleted with it.
        Launcher l = Launcher.open("bcm_adjustbatchexport", params())
                .play("item:toolbarap:bar_plansave", "set:name=月度导出", "set:description=", "click:btnok",
                        "item:toolbarap:bar_planlist", "rows:billlistap:0", "click:btn_default", "click:btn_delete", "confirm:yes");
        assertFalse(QueryServiceHelper.exists("bcm_adjustexportplan", new QFilter[]{new QFilter("model", "=", 1L)}));
        assertFalse(QueryServiceHelper.exists("bcm_adjustuserconfig", new QFilter[]{new QFilter("model", "=", 1L)}));
        assertTrue(l.shown().contains("success: 删除成功。"), l.shown().toString());
    }

    @Test
    void fileNameRuleAddsTheChosenItem() {
        // Opens the file name rule, selects the first candidate item and adds it; the label then
        // ends with that item after the existing ones.
        Launcher l = Launcher.open("bcm_adjustbatchexport", params())
                .play("click:fileclick", "rows:toselectentryentity:0", "click:btngo", "click:bar_confirm");
        assertTrue(l.shown().contains("text: fileclick = 财年名称_期间名称_财年编码"), l.shown().toString());
    }

    @Test
    void defaultPlanStillLoadsWhenItListsADimensionFieldTheModelNoLongerHas() {
        Launcher.open("bcm_adjustbatchexport", params())
                .play("item:toolbarap:bar_plansave", "set:name=月度导出", "set:description=", "click:btnok",
                        "item:toolbarap:bar_planlist", "rows:billlistap:0", "click:btn_default");
        DynamicObject plan = QueryServiceHelper.queryOne("bcm_adjustexportplan", "id,columnconfig", new QFilter[]{new QFilter("name", "=", "月度导出")});
        JSONObject config = JSON.parseObject(plan.getString("columnconfig"));
        // allDimFieldList is kept as a JSON string inside the config JSON, so it is parsed on its
        // own and written back as a string.
        JSONArray dims = JSON.parseArray(config.getString("allDimFieldList"));
        // Adds a field, fremoved, that the model has no dimension for, and writes the config
        // straight to the table; a new page must still come up with this plan as current.
        dims.add(JSON.parseObject("{\"p1\":\"fremoved\",\"p2\":\"1\",\"p3\":true}"));
        config.put("allDimFieldList", dims.toJSONString());
        DB.update(DBRoute.base, "UPDATE t_bcm_adjustexportplan SET fcolumnconfig = ? WHERE fid = ?", new Object[]{config.toJSONString(), plan.getLong("id")});
        assertEquals("月度导出", Launcher.open("bcm_adjustbatchexport", params()).view().getModel().getValue("currentplan"));
    }
}
