/*
 * Tests the report list form on org 1003 (C01) or 1004, either opened normally or past the licence
 * check with openBehindCheck. Tests pick an org in the entity tree, select list rows and press
 * toolbar items, then read the results from several places: report status in bcm_reportentity, the
 * forms opened, workbooks in the temp file cache, and OLAP queries on model CM01. Data is reset
 * before each test, so status changes, deletions and inserted rows stay within one test.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.launcher.Launcher;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表编制列表（bcm_report_list）：打开时受许可控制；其余作业在许可控制之后（openBehindCheck）执行。
 */
class ReportListPluginTest {

    /**
     * Returns a new map on each call, so a test that changes year, period or tree type alters only
     * its own copy.
     */
    static Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        p.put("lefttreetype", "entity");
        p.put("model", 1L);
        p.put("scenario", 5002L);
        p.put("year", 3002L);
        p.put("period", 4011L);
        p.put("currency", 6003L);
        p.put("cslscheme", 14001L);
        return p;
    }

    /**
     * Reads reportstatus of one report record; the tests compare it with "B" and "C".
     */
    private static String status(long reportId) {
        return QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                new QFilter[]{new QFilter("id", "=", reportId)}).getString("reportstatus");
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void openIsClosedByLicence() {
        Launcher l = Launcher.open("bcm_report_list", params());
        // Opening without openBehindCheck is cancelled by the licence check, and the cancel line
        // names the form.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("cancel: ") && s.contains("bcm_report_list")), l.shown().toString());
    }

    @Test
    void orgClickListsItsReportsWithStatusCounts() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params()).play("tree:treeview_entity:1003");
        // Counts up to the last five-row list refresh, so the labels checked were set before or
        // with it: 2 reports in progress and 1 complete.
        int last = l.shown().lastIndexOf("list: billlistap 5 rows");
        assertTrue(last > 0, l.shown().toString());
        assertTrue(l.shown().subList(0, last).contains("text: lab_weaving = （2）"), l.shown().toString());
        assertTrue(l.shown().subList(0, last).contains("text: lab_complete = （1）"), l.shown().toString());
    }

    @Test
    void completeThenCancelChangesReportStatus() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:baritemap_ok");
        // Row 1 is report 100401: completing sets it to "C" and opens the operation result form;
        // after that form is closed, cancelling sets it back to "B".
        assertEquals("C", status(100401L));
        assertTrue(l.opened().stream().anyMatch(p -> "bcm_operationresult".equals(p.getFormId())));
        l.play("close", "rows:billlistap:1", "item:toolbarap:baritemap_cancel");
        assertEquals("B", status(100401L));
    }

    /** a failed check of C01 BS01 in the budget scenario does not stop completing the monthly report */
    @Test
    void completeIgnoresTheCheckResultOfAnotherScenario() {
        // The failed check row has the same year, period, entity 1003 and template 100101, but
        // scenario 5003 instead of the list's 5002, so completing must ignore it.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_chkstatus (fid, fmodelid, fscenarioid, fyearid, fperiodid, fentityid, ftemplateid, fcurrencyid, fcslschemeid, fcheckresult, fchkresult) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                new Object[]{100901L, 1L, 5003L, 3002L, 4011L, 1003L, 100101L, 6005L, 0L, 1, 2});
        Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:baritemap_ok");
        assertEquals("C", status(100401L));
    }

    @Test
    void resetDeletesTheReportRecord() {
        Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:btn_delete", "confirm:yes");
        assertFalse(QueryServiceHelper.exists("bcm_reportentity", new QFilter[]{new QFilter("id", "=", 100401L)}));
    }

    @Test
    void refusedCancelNamesTheOrgAndTemplate() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:0", "item:toolbarap:baritemap_cancel");
        String errors = (String) l.opened().stream().filter(p -> "bcm_operationresult".equals(p.getFormId())).findFirst().get()
                .getCustomParam("errorMsg");
        assertTrue(errors.contains("子公司一 调整明细表：只可取消编制完成状态的报表。"), errors);
    }

    @Test
    void batchExportWritesTheListsTemplates() throws Exception {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:1,4", "item:toolbarap:btn_batchexport", "item:toolbarap:bar_confirm");
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).findFirst()
                .orElseThrow(() -> new AssertionError(l.shown().toString())).substring("client: download ".length());
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook book = new XSSFWorkbook(in)) {
            assertEquals("资产负债表", book.getSheetAt(0).getSheetName());
            // Numeric cells come back as double, so 1000.0 and 800.0 are compared within 0.001.
            assertEquals(1000.0, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0.001);
            assertEquals("主营业务收入", book.getSheetAt(1).getRow(1).getCell(0).getStringCellValue());
            assertEquals(800.0, book.getSheetAt(1).getRow(1).getCell(1).getNumericCellValue(), 0.001);
        }
    }

    /** batch export with no row picked opens for the tree's org */
    @Test
    void batchExportWithoutRowsOpensForTheTreesOrg() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1004", "item:toolbarap:btn_batchexport");
        FormShowParameter p = l.opened().stream().filter(o -> "bcm_reportlistmultiexport".equals(o.getFormId())).findFirst()
                .orElseThrow(() -> new AssertionError(l.shown().toString()));
        // With no row picked, the export dialog's org parameter holds only the tree's org, giving
        // "[1004]".
        assertEquals("[1004]", p.getCustomParams().get("org").toString());
    }

    @Test
    void multiPeriodReportListsTheScenariosPeriods() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params()).play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:baritemap1");
        // Multi-period on row 1 lists twelve period rows.
        assertTrue(l.shown().contains("list: billlistap 12 rows"), l.shown().toString());
    }

    /** periods picked for the multi-period report: one report page each, a row with no report in a period copied from the selected one */
    @Test
    void multiPeriodReportOpensAPagePerPickedPeriod() {
        Map<String, Object> p = params();
        // This test uses the tab-page tree type. Picking period rows 0 to 2 and returning opens
        // one report page per period, captioned months 1 to 3.
        p.put("lefttreetype", "tabpageap_entity");
        Launcher l = Launcher.openBehindCheck("bcm_report_list", p)
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:baritemap1", "rows:billlistap:0,1,2", "return:rows");
        assertEquals(Arrays.asList("报表编制-1月 : 子公司一", "报表编制-2月 : 子公司一", "报表编制-3月 : 子公司一"), l.opened().stream()
                .filter(o -> "bcm_cslreportprocess".equals(o.getFormId())).map(FormShowParameter::getCaption).collect(Collectors.toList()));
    }

    /** "elicit data" writes the listed reports to a file to download */
    @Test
    void elicitDataExportsTheListedRows() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params()).play("tree:treeview_entity:1003", "item:toolbarap:btn_elicit_data");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("export: billlistap 5 rows -> ")), l.shown().toString());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: download ") && s.endsWith("bcm_reportlistentity.xlsx")), l.shown().toString());
    }

    @Test
    void copyHistoryCarriesLastYearsClosingIntoTheChosenPeriod() {
        // FY2026 M_M02: BS01's area carries the change type Closing of 1001 and 1122 from C01's FY2025 M_M12
        Map<String, Object> p = params();
        // Year 3003 and period 4012 are the FY2026 and M_M02 filtered in the query below;
        // returning 1 from the dialog starts the copy.
        p.put("year", 3003L);
        p.put("period", 4012L);
        Launcher l = Launcher.openBehindCheck("bcm_report_list", p)
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:btn_copyhis", "return:int:1");
        assertTrue(l.opened().stream().anyMatch(o -> "bcm_operationresult".equals(o.getFormId())), l.shown().toString());
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Account");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", "C01");
        q.addFilter("Account", "1001");
        q.addFilter("ChangeType", "Closing");
        q.addFilter("Year", "FY2026");
        q.addFilter("Period", "M_M02");
        q.addFilter("Currency", "EC");
        // compareTo ignores scale, so 1500 and a stored 1500.00 both give 0, where equals would
        // fail.
        assertEquals(0, new BigDecimal("1500").compareTo((BigDecimal) new OlapCommand("CM01").executeReader(q).get(0).get("FMONEY")));
    }

    @Test
    void reportCalculateRunsTheModelRules() {
        // rule R01 (IRpt): 1000 = 1001 + 1122, for C01 1000.00 + 250.50
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "item:toolbarap:btn_report_calculate");
        // The success message names the scenario, year, period and entity that were calculated.
        assertTrue(l.shown().contains("success: MRpt|FY2025|M_M01|C01： 报表计算成功。"), l.shown().toString());
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Account");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", "C01");
        q.addFilter("Account", "1000");
        q.addFilter("Period", "M_M01");
        q.addFilter("Currency", "EC");
        // R01 writes 1000.00 + 250.50 = 1250.50 to account 1000 for C01 in M_M01.
        assertEquals(0, new BigDecimal("1250.50").compareTo((BigDecimal) new OlapCommand("CM01").executeReader(q).get(0).get("FMONEY")));
    }
}
