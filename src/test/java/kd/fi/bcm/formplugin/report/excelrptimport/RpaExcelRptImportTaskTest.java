/*
 * Runs the Excel report import two ways: through the bcm_rpadataimport form, and by handing the
 * task input straight to LocalJobDispatcher. For the direct way, upload stores an in-memory
 * workbook in the attachment file service and returns its url, and run wraps one context map in a
 * list under "ctx". Results are read from the returned TaskInfo data, from t_olap_cell through
 * cell, and from the collect log and report tables.
 */
package kd.fi.bcm.formplugin.report.excelrptimport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.LocalJobDispatcher;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Excel 报表导入（RPA数据导入界面派发的后台任务）：方案 P2XRPA 把页签 BS 映射到按维度保存的模板
 * P2XR01，单元格的值按模板的成员写入多维数据（锁定范围内的跳过），并记下导入日志与报表记录。
 */
class RpaExcelRptImportTaskTest {

    /**
     * LocalJobDispatcher.run takes this class name with the parameter map and returns the TaskInfo
     * whose data the tests inspect.
     */
    private static final String TASK = "kd.fi.bcm.formplugin.report.excelrptimport.RpaExcelRptImportTask";

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * Builds a one-sheet workbook in memory, with a caption in A1, cash in B2 and receivable in
     * B3, all as text. The sheet name decides whether scheme 920001 finds a mapping, which
     * aSheetWithoutMappingStopsTheImport relies on.
     */
    private static String upload(String sheetName, String cash, String receivable) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XSSFSheet sheet = book.createSheet(sheetName);
            sheet.createRow(0).createCell(0).setCellValue("项目");
            sheet.createRow(1).createCell(1).setCellValue(cash);
            sheet.createRow(2).createCell(1).setCellValue(receivable);
            book.write(out);
        }
        // The file is stored under scheme 920001's folder, and the string returned by upload
        // becomes the task's url.
        String path = "/bcm/bcm_isscheme_excell/920001/rpt.xlsx";
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem("rpt.xlsx", path, new ByteArrayInputStream(out.toByteArray())));
    }

    /**
     * Each dimension travels as a two-entry map, with the id under p1 and the number under p2.
     */
    private static Map<String, Object> pair(long id, String number) {
        Map<String, Object> p = new HashMap<>();
        p.put("p1", id);
        p.put("p2", number);
        return p;
    }

    /**
     * Template 920011 is chosen through a real Map in all4Import here, where the form gets the
     * same choice as a JSON string. The data unit is passed as a string, and the float and extend
     * configs are empty.
     */
    private static TaskInfo run(String url, String dataunit) {
        Map<String, Object> ctx = new HashMap<>();
        ctx.put("model", pair(1L, "CM01"));
        ctx.put("org", pair(1003L, "C01"));
        ctx.put("scene", pair(5002L, "MRpt"));
        ctx.put("year", pair(3002L, "FY2025"));
        ctx.put("period", pair(4011L, "M_M01"));
        ctx.put("currency", pair(6005L, "CNY"));
        Map<String, String> all4Import = new HashMap<>();
        all4Import.put("920011", "A");
        ctx.put("all4Import", all4Import);
        ctx.put("scheme", 920001L);
        ctx.put("dataunit", dataunit);
        ctx.put("url", url);
        ctx.put("floatConfig", new HashMap<>());
        ctx.put("extendConfig", new HashMap<>());
        ctx.put("userId", 2L);
        List<Map<String, Object>> ctxs = new ArrayList<>();
        ctxs.add(ctx);
        Map<String, Object> params = new HashMap<>();
        params.put("ctx", ctxs);
        return LocalJobDispatcher.run(TASK, params);
    }

    /**
     * Returns null when no cell row matches, so a skipped or failed write shows up as null.
     */
    private static String cell(String account) {
        String key = "Account:" + account + ";AuditTrail:EntityInput;ChangeType:Current;Currency:CNY;DataSort:Default;Entity:C01;"
                + "InternalCompany:ICNone;Metric:FMONEY;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M01;Process:EIRpt;Scenario:MRpt;Year:FY2025;";
        return DB.query(DBRoute.base, "SELECT fvalue FROM t_olap_cell WHERE fcube = ? AND fkey = ?", new Object[]{"CM01", key},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Only B3's 300 must reach the cube, under 1122. The log error must name the template, lock
     * scope LS01 and account 1001. The report of template 920011 for org 1003 must end with status
     * B.
     */
    @Test
    void importFromTheFormWritesTheMappedCellsAndLogsSuccess() throws Exception {
        java.nio.file.Path file = java.nio.file.Files.createTempDirectory("p2x").resolve("rpt.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); java.io.OutputStream out = java.nio.file.Files.newOutputStream(file)) {
            XSSFSheet sheet = book.createSheet("BS");
            sheet.createRow(1).createCell(1).setCellValue("1500.25");
            sheet.createRow(2).createCell(1).setCellValue("300");
            book.write(out);
        }
        Map<String, Object> p = new HashMap<>();
        p.put("modelId", 1L);
        p.put("modelNum", "CM01");
        p.put("entityId", 1003L);
        p.put("entityNum", "C01");
        p.put("scenarioId", 5002L);
        p.put("scenarioNum", "MRpt");
        p.put("yearId", 3002L);
        p.put("yearNum", "FY2025");
        p.put("periodId", 4011L);
        p.put("periodNum", "M_M01");
        p.put("currencyId", 6005L);
        p.put("currencyNum", "CNY");
        p.put("all4Import", "{\"920011\":\"A\"}");
        Launcher l = Launcher.open("bcm_rpadataimport", p)
                .play("set:schemename=920001", "upload:attachment:file:" + file, "set:dataunit=0", "click:btn_import");
        assertTrue(l.messages().stream().anyMatch(s -> s.contains("导入成功")), l.messages().toString());
        // 1001 of C01 in FY2025 M_M01 CNY lies in lock scope LS01: it is skipped and named in the log
        assertEquals(null, cell("1001"));
        assertEquals(0, new java.math.BigDecimal("300").compareTo(new java.math.BigDecimal(cell("1122"))));
        DynamicObject log = QueryServiceHelper.queryOne("bcm_isschemecollectlog", "error,collectorstate",
                new QFilter[]{new QFilter("scheme", "=", 920001L)});
        assertTrue(log.getString("error").contains("P2XR01") && log.getString("error").contains("LS01")
                && log.getString("error").contains("Account:1001"), log.getString("error"));
        assertTrue(QueryServiceHelper.exists("bcm_reportentity", new QFilter[]{new QFilter("template", "=", 920011L),
                new QFilter("entity", "=", 1003L), new QFilter("reportstatus", "=", "B")}));
    }

    @Test
    void importLeavesTheReportOfAnotherScenarioAlone() throws Exception {
        // Seeds a report row that matches the import's org, year, period, currency and template
        // except for scenario 5003, with status C. The import for scenario 5002 must leave it at
        // C.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_report (fid, fmodelid, fsceneid, ffyearid, fperiodid, fcurrencyid, fentityid, ftemplateid,"
                + " freportstatus, freporttype, fcommittimes, fsendbacktimes) VALUES (?, 1, 5003, 3002, 4011, 6005, 1003, 920011, 'C', '1', 0, 0)",
                new Object[]{990099L});
        run(upload("BS", "1", "2"), "0");
        assertTrue(QueryServiceHelper.exists("bcm_reportentity", new QFilter[]{new QFilter("id", "=", 990099L), new QFilter("reportstatus", "=", "C")}));
    }

    @Test
    void aValueThatIsNoNumberFailsTheTemplate() throws Exception {
        // B2 holds "abc". The valid 300 in B3 is not written either, so one value that is not a
        // number stops the whole template, and the task data names both P2XR01 and abc.
        TaskInfo info = run(upload("BS", "abc", "300"), "0");
        assertTrue(info.getData().contains("P2XR01") && info.getData().contains("abc"), info.getData());
        assertEquals(null, cell("1122"));
    }

    @Test
    void aSheetWithoutMappingStopsTheImport() throws Exception {
        // Sheet "Other" has no mapping in the scheme, so the task data carries errorMsg and the
        // no-matching-mapping text.
        TaskInfo info = run(upload("Other", "1", "2"), "0");
        assertTrue(info.getData().contains("errorMsg") && info.getData().contains("没有符合要求的表格映射"), info.getData());
    }
}
