/*
 * Drives the Excel data import form (bcm_rpadataimport) with Launcher scripts, either behind the
 * report list's checks or opened directly with importParams. Each step is a string such as
 * "set:field=value", "upload:...", or "click:button". The assertions read the shown lines, the
 * messages, or rows in t_olap_cell and the config table. templateAndFile rewrites template
 * 190221's layout before the form reads it on upload, so it must run after the reset in freshData.
 */
package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

/**
 * RPA数据导入（bcm_rpadataimport）：报表编制列表按所选组织打开；列出分配给该组织、源为 Excel 且在期间内已生效的方案；
 * 上传的 Excel 按页签映射到模板，列出模板的浮动区域；导入前校验各区域的行范围。
 */
class RpaDataImportPluginTest {

    /**
     * Each test starts from the seeded rows, because several tests write cells, layouts and
     * configs that would leak into the next.
     */
    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * Picking tree node 1003 and then the RPA import item must open the form for org C01. The last
     * check scans every shown line, so scheme 190212 may not appear anywhere, not only in the
     * scheme combo.
     */
    @Test
    void reportListOpensItWithTheSchemesEffectiveInThePeriod() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", ReportListPluginTest.params()).play("tree:treeview_entity:1003", "item:toolbarap:btn_rpadataimport");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("open: bcm_rpadataimport") && s.contains("entityNum=C01")), l.shown().toString());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("combo: schemename = [190211=P1RPA-")), l.shown().toString());
        assertTrue(l.shown().stream().noneMatch(s -> s.contains("190212=")), l.shown().toString());
    }

    /**
     * POI rows are zero-based, so createRow(1) and createRow(2) fill B2 and B3. Only B3's 300 is
     * checked, read back under account 1122 in cube CM01.
     */
    @Test
    void reportListImportWritesTheSheetIntoC01sTemplate() throws Exception {
        // C01's list carries P2XR01 as fillable; the job store hands the task its template ids as text
        Path file = Files.createTempDirectory("p2xlist").resolve("rpt.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            org.apache.poi.xssf.usermodel.XSSFSheet sheet = book.createSheet("BS");
            sheet.createRow(1).createCell(1).setCellValue("1500.25");
            sheet.createRow(2).createCell(1).setCellValue("300");
            book.write(out);
        }
        Map<String, Object> p = ReportListPluginTest.params();
        p.put("currency", 6005L);
        Launcher l = Launcher.openBehindCheck("bcm_report_list", p).play("tree:treeview_entity:1003", "item:toolbarap:btn_rpadataimport",
                "set:schemename=920001", "upload:attachment:file:" + file, "set:dataunit=0", "click:btn_import");
        assertTrue(l.messages().stream().anyMatch(s -> s.contains("导入成功")), l.messages().toString());
        // The key lists each dimension as Name:Member plus ";" in alphabetical order of name. The
        // SQL compares it exactly, so another order or a missing trailing ";" finds no row and the
        // assertion sees null.
        String key = "Account:1122;AuditTrail:EntityInput;ChangeType:Current;Currency:CNY;DataSort:Default;Entity:C01;InternalCompany:ICNone;"
                + "Metric:FMONEY;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M01;Process:EIRpt;Scenario:MRpt;Year:FY2025;";
        String value = DB.query(DBRoute.base, "SELECT fvalue FROM t_olap_cell WHERE fcube = ? AND fkey = ?", new Object[]{"CM01", key},
                rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(value != null && new java.math.BigDecimal(value).compareTo(new java.math.BigDecimal("300")) == 0, value);
    }

    /** Template P1R01 gets one area A1:C6 whose third row floats; an Excel file with sheet BS is written. */
    private static Path templateAndFile() throws Exception {
        // PositionInfo takes start row, start column, end row and end column, all zero-based: (0,
        // 0, 5, 2) is rows 1 to 6 and columns A to C.
        SpreadManager sm = new SpreadManager("P1R01", null);
        PositionInfo area = new PositionInfo(0, 0, 5, 2);
        area.getBasePoints().add(new BasePointInfo("A3:B3"));
        sm.getPositionInfos().add(area);
        // The serialized layout replaces frptdata of template row 190221, which is why the
        // uploaded sheet later lists P1R01 with one float area.
        DB.execute(DBRoute.base, "UPDATE t_bcm_template SET frptdata = ? WHERE fid = ?", new Object[]{JsonSerializerUtil.toJson(sm), 190221L});
        Path file = Files.createTempDirectory("p1rpa").resolve("rpa.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            book.createSheet("BS").createRow(0).createCell(0).setCellValue("项目");
            book.write(out);
        }
        return file;
    }

    /**
     * Each dimension is given as an id plus a number, here model 1/CM01, org 1003/C01, year
     * 3002/FY2025 and period 4011/M_M01. Tests that write cells add scenario and currency on top.
     */
    private static Map<String, Object> importParams() {
        Map<String, Object> p = new HashMap<>();
        p.put("modelId", 1L);
        p.put("modelNum", "CM01");
        p.put("entityId", 1003L);
        p.put("entityNum", "C01");
        p.put("yearId", 3002L);
        p.put("yearNum", "FY2025");
        p.put("periodId", 4011L);
        p.put("periodNum", "M_M01");
        return p;
    }

    @Test
    void uploadedSheetListsTheTemplateFloatAreaAndImportChecksItsRows() throws Exception {
        Path file = templateAndFile();
        Launcher l = Launcher.open("bcm_rpadataimport", importParams())
                .play("set:schemename=190211", "upload:attachment:file:" + file);
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("entry: importinfo[0] = ") && s.contains("templatenum=P1R01")
                && s.contains("floatareanum=1")), l.shown().toString());
        l.play("set:importinfo.startline[0]=5", "set:importinfo.endline[0]=3", "set:dataunit=1", "click:btn_import");
        assertTrue(l.messages().stream().anyMatch(s -> s.contains("开始行必须小于或等于结束行")), l.messages().toString());
        assertTrue(QueryServiceHelper.query("bcm_isexcelimport_config", "id", new QFilter[]{new QFilter("schemeid", "=", 190211L)}).size() == 1);
    }

    @Test
    void lastSchemeRestoresTheUsersRowsAndUnit() throws Exception {
        Path file = templateAndFile();
        Launcher l = Launcher.open("bcm_rpadataimport", importParams())
                .play("set:schemename=190211", "upload:attachment:file:" + file, "click:btn_lastscheme");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("entry: importinfo[0] = ") && s.contains("startline=3")
                && s.contains("endline=6")), l.shown().toString());
        assertTrue(l.shown().contains("field: dataunit = 1"), l.shown().toString());
    }

    @Test
    void floatAreaImportWritesOneCellPerRow() throws Exception {
        // P1R01's float area B2:C2 (accounts under BS, amount in C); sheet BS rows 3-4: 1122 / 654 (1001 is locked by LS01)
        Path file = Files.createTempDirectory("p1rpaf").resolve("rpa.xlsx");
        try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file)) {
            org.apache.poi.xssf.usermodel.XSSFSheet sheet = book.createSheet("BS");
            sheet.createRow(2).createCell(0).setCellValue("1122");
            sheet.getRow(2).createCell(1).setCellValue("654");
            book.write(out);
        }
        Map<String, Object> p = importParams();
        p.put("scenarioId", 5002L);
        p.put("scenarioNum", "MRpt");
        p.put("currencyId", 6005L);
        p.put("currencyNum", "CNY");
        p.put("all4Import", "{\"190221\":\"A\"}");
        Launcher.open("bcm_rpadataimport", p).play("set:schemename=190211", "upload:attachment:file:" + file,
                "set:importinfo.startline[0]=3", "set:importinfo.endline[0]=6", "set:dataunit=0", "click:btn_import");
        String key = "Account:1122;AuditTrail:EntityInput;ChangeType:Current;Currency:CNY;DataSort:Default;Entity:C01;InternalCompany:ICNone;"
                + "Metric:FMONEY;MultiGAAP:PRC;MyCompany:MCNone;Period:M_M01;Process:EIRpt;Scenario:MRpt;Year:FY2025;";
        String value = DB.query(DBRoute.base, "SELECT fvalue FROM t_olap_cell WHERE fcube = ? AND fkey = ? AND fmeasure = ?",
                new Object[]{"CM01", key, "FMONEY"}, rs -> rs.next() ? rs.getString(1) : null);
        assertTrue(value != null && new java.math.BigDecimal(value).compareTo(new java.math.BigDecimal("654")) == 0, value);
    }
}
