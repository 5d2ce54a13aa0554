/*
 * Tests batch export and print of reports. open builds params for model 1 with one template and
 * org 1003, opens the form through openBehindCheck, and sets scenario, start and end year, and
 * period. bar_confirm records a download in shown(); downloaded returns the latest URL, and the
 * file is read back from the temp cache as xlsx, pdf or zip. Other tests cover the file naming
 * rule, plan save, the default plan, integration export and org member selection.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipInputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.cache.CacheFactory;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

/**
 * 报表批量导出：选模板 P1X01、组织 C01、2025年1月，导出任务按模板的表格生成 Excel（文件名按默认规则 财年_期间_组织），
 * 数据单元格取多维数据。
 */
class ReportMultiExportPluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static Launcher open(String formId, long template) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        JSONArray temps = new JSONArray();
        temps.add(template);
        JSONArray orgs = new JSONArray();
        orgs.add(1003L);
        params.put("selecttemplate", temps);
        params.put("org", orgs);
        // Start and end share one year id and one period id, so one period is exported; the
        // expected names "2025年_1月_C01" depend on this.
        return Launcher.openBehindCheck(formId, params)
                .set("scenario", 5002L).set("startyear", 3002L).set("endyear", 3002L)
                .set("startperiod", 4011L).set("endperiod", 4011L);
    }

    private static String downloaded(Launcher launcher) {
        // Cuts the prefix by its length and returns null when nothing was downloaded, so
        // assertNotNull can print the whole shown() log.
        return launcher.shown().stream().filter(s -> s.startsWith("client: download ")).map(s -> s.substring("client: download ".length()))
                .reduce((a, b) -> b).orElse(null);
    }

    @Test
    void exportWritesTheReportWithCubeValues() throws Exception {
        Launcher launcher = open("bcm_reportlistmultiexport", 910001L).item("toolbarap", "bar_confirm");
        String url = downloaded(launcher);
        assertNotNull(url, String.join("\n", launcher.shown()));
        // The default rule names the file fiscal year_period_org.
        assertTrue(url.endsWith("name=2025年_1月_C01.xlsx"), url);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            XSSFSheet sheet = book.getSheetAt(0);
            assertEquals("导出测试表", sheet.getSheetName());
            // Row 1 holds the first account name and its cube value; row 2 holds the second value,
            // 250.5.
            assertEquals("库存现金", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(1000.0, sheet.getRow(1).getCell(1).getNumericCellValue(), 0.001);
            assertEquals(250.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0.001);
        }
    }
    /**
     * XSSFWorkbook reads the whole stream into memory, so the stream can close at once. The
     * workbook stays in holder[0] because the returned sheet belongs to it, and callers close it
     * in finally.
     */
    private static XSSFSheet firstSheet(Launcher launcher, XSSFWorkbook[] holder) throws Exception {
        String url = downloaded(launcher);
        assertNotNull(url, String.join("\n", launcher.shown()));
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            holder[0] = new XSSFWorkbook(in);
        }
        return holder[0].getSheetAt(0);
    }

    @Test
    void exportFloatsOneRowPerMemberWithData() throws Exception {
        // P1X02 floats the children of BS (1001, 1122, 1000); only 1001 and 1122 have data for C01
        XSSFWorkbook[] book = new XSSFWorkbook[1];
        XSSFSheet sheet = firstSheet(open("bcm_reportlistmultiexport", 910011L).item("toolbarap", "bar_confirm"), book);
        try {
            assertEquals("库存现金", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals(1000.0, sheet.getRow(1).getCell(1).getNumericCellValue(), 0.001);
            assertEquals("应收账款", sheet.getRow(2).getCell(0).getStringCellValue());
            assertEquals(250.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0.001);
            // The total follows directly after the two rows, so member 1000, which has no data,
            // gets no row.
            assertEquals("合计", sheet.getRow(3).getCell(0).getStringCellValue());
        } finally {
            book[0].close();
        }
    }

    @Test
    void printDownloadsTheReportAsPdf() throws Exception {
        // The print form takes the same params; the pdf text must contain both values.
        String url = downloaded(open("bcm_reportlistmultiprint", 910001L).item("toolbarap", "bar_confirm"));
        assertTrue(url != null && url.endsWith("name=2025年_1月_C01.pdf"), url);
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             PDDocument pdf = PDDocument.load(in)) {
            String text = new PDFTextStripper().getText(pdf);
            assertTrue(text.contains("1000") && text.contains("250.5"), text);
        }
    }
    @Test
    void exportListsTheExtendedModelRows() throws Exception {
        // P1X03's extended area lists P1EM rows of C01 under the report data EIRpt: one row (1122, KH01, 100)
        XSSFWorkbook[] book = new XSSFWorkbook[1];
        // Report data EIRpt#AuditTrail selects the extended rows; columns 0 to 2 are account,
        // customer and amount.
        XSSFSheet sheet = firstSheet(open("bcm_reportlistmultiexport", 910041L).set("reportdata", "EIRpt#AuditTrail")
                .item("toolbarap", "bar_confirm"), book);
        try {
            assertEquals("应收账款", sheet.getRow(1).getCell(0).getStringCellValue());
            assertEquals("KH01", sheet.getRow(1).getCell(1).getStringCellValue());
            assertEquals(100.0, sheet.getRow(1).getCell(2).getNumericCellValue(), 0.001);
        } finally {
            book[0].close();
        }
    }
    @Test
    void fileRuleNamesTheExportedFile() {
        // the file naming rule page adds the org name to the default rule; the rule is kept for the user and names the file
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        JSONArray temps = new JSONArray();
        temps.add(910001L);
        JSONArray orgs = new JSONArray();
        orgs.add(1003L);
        params.put("selecttemplate", temps);
        params.put("org", orgs);
        // fileclick opens the naming rule page. Row 0 of the candidate entries is moved in with
        // btngo and confirmed, and only then are the dimensions set and the export run. The name
        // gains the org name, and exactly one rule row is stored.
        Launcher launcher = Launcher.openBehindCheck("bcm_reportlistmultiexport", params)
                .click("fileclick").rows("toselectentryentity", 0).click("btngo").click("bar_confirm")
                .set("scenario", 5002L).set("startyear", 3002L).set("endyear", 3002L)
                .set("startperiod", 4011L).set("endperiod", 4011L).item("toolbarap", "bar_confirm");
        String url = downloaded(launcher);
        assertNotNull(url, String.join("\n", launcher.shown()));
        assertTrue(url.endsWith("name=2025年_1月_C01_子公司一.xlsx"), url);
        assertEquals(1, kd.bos.servicehelper.QueryServiceHelper.query("bcm_exportfilenamerule", "id", null).size());
    }
    @Test
    void planSaveStoresTheSettingsAndOpensThePlan() {
        // Plan save must open bcm_batchexportplan with isSave=1.
        Launcher launcher = open("bcm_reportlistmultiexport", 910001L).item("toolbarap", "bar_plansave");
        assertTrue(launcher.shown().stream().anyMatch(s -> s.startsWith("open: bcm_batchexportplan") && s.contains("isSave=1")),
                String.join("\n", launcher.shown()));
        kd.bos.dataentity.entity.DynamicObject detail = kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_batchexportplandetail",
                "startyear,endperiod,scenario,reportdata,reportentry.report_number,orgentry.org_number",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("name", "=", "kingdee")});
        assertEquals(3002L, detail.getLong("startyear"));
        assertEquals(4011L, detail.getLong("endperiod"));
        // This test never set reportdata, so IRpt#AuditTrail is the value the form already holds.
        assertEquals("IRpt#AuditTrail", detail.getString("reportdata"));
        assertEquals(910001L, detail.getLong("reportentry.report_number"));
        assertEquals(1003L, detail.getLong("orgentry.org_number"));
    }
    @Test
    void defaultPlanFillsTheFormWhenNoTemplateIsChosen() throws Exception {
        // the demo user's default plan 月报导出 holds P1X01 for C01 (scenario MRpt, report data IRpt#AuditTrail)
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        JSONArray temps = new JSONArray();
        // Template 0 with no orgs means nothing is chosen, so the default plan fills template, org
        // and scenario; only year and period are set below.
        temps.add(0L);
        params.put("selecttemplate", temps);
        params.put("org", new JSONArray());
        Launcher launcher = Launcher.openBehindCheck("bcm_reportlistmultiexport", params);
        assertTrue(launcher.shown().contains("field: currentplan = 月报导出"), String.join("\n", launcher.shown()));
        XSSFWorkbook[] book = new XSSFWorkbook[1];
        XSSFSheet sheet = firstSheet(launcher.set("startyear", 3002L).set("endyear", 3002L).set("startperiod", 4011L)
                .set("endperiod", 4011L).item("toolbarap", "bar_confirm"), book);
        try {
            assertEquals(250.5, sheet.getRow(2).getCell(1).getNumericCellValue(), 0.001);
        } finally {
            book[0].close();
        }
    }
    @Test
    void integrationExportNamesTheFileByOrgAndReportData() throws Exception {
        // excel file type 3: the integration scheme P1XJQ maps C01 under the report data IRpt#AuditTrail, and the file is named
        // by the integration rule (org name and report data name); integration export always packs the files
        Launcher launcher = open("bcm_reportlistmultiexport", 910001L).set("excelfiletype", "3").set("schemename", "910031")
                .set("entityflowstatus", "B").set("fileaddress", "D:\\RPA").item("toolbarap", "bar_confirm");
        String url = downloaded(launcher);
        assertNotNull(url, String.join("\n", launcher.shown()));
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url))) {
            assertEquals("子公司一_报表数据-审计线索.xlsx", zip.getNextEntry().getName());
        }
    }

    /** adding an org row opens the org member selection instead of an empty row */
    @Test
    void addingAnOrgRowOpensTheMemberSelection() {
        // orgnewentry must open the member selection with C01 preselected, and the operation
        // itself is cancelled so no empty row is added.
        Launcher launcher = open("bcm_reportlistmultiexport", 910001L).op("orgnewentry");
        assertTrue(launcher.shown().stream().anyMatch(s -> s.startsWith("open: bcm_mulmemberf7base_tem {Entity=[{\"number\":\"C01\"")), launcher.shown().toString());
        assertTrue(launcher.shown().contains("op: orgnewentry cancelled"), launcher.shown().toString());
    }

    /** the org picked in the member selection replaces the grid's org rows */
    @Test
    void pickedOrgLandsInTheOrgGrid() {
        // Picks tree node 1004, adds it and confirms; the grid is then replaced by that single
        // org.
        Launcher launcher = open("bcm_reportlistmultiexport", 910001L).op("orgnewentry")
                .play("tree:membertreeap:1004", "click:addoneb", "click:btnok");
        // root() reads the export form itself rather than the member selection opened on top of
        // it.
        kd.bos.dataentity.entity.DynamicObjectCollection rows = launcher.root().getModel().getEntryEntity("orgentry");
        assertEquals(1, rows.size(), launcher.shown().toString());
        assertEquals("C02", rows.get(0).getString("org_number.number"));
    }
}
