/*
 * Calls ReportSectionExportService directly with parameter maps and reads the returned Excel bytes
 * with Apache POI. One test asks for the empty spread of template 910001; the other asks for its
 * data at the members in dimMemberMap and for the editable-area text.
 */
package kd.fi.bcm.formplugin.disclosure.calculate.reportSection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;

/**
 * 报告章节取报表：模板 P1X01 的空表（模板表格转成的 Excel），以及 C01 2025年1月 的报表数据与可编辑区域。
 */
class ReportSectionExportServiceTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void templateExcelIsTheTemplateSpreadAsXlsx() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("templateId", 910001L);
        // The result map carries the workbook bytes under excelData, cast here to byte[].
        byte[] excel = (byte[]) new ReportSectionExportService().getTemplateExcelByInvoke(params).get("excelData");
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(excel))) {
            XSSFSheet sheet = book.getSheetAt(0);
            // Row 0 holds the header 项目 and row 2 the item 应收账款, both in column 0.
            assertEquals("项目", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("应收账款", sheet.getRow(2).getCell(0).getStringCellValue());
        }
    }

    @Test
    void excelDataHoldsTheOrgValuesAndEditableArea() throws Exception {
        // Dimensions are passed by id, and year, period and process also by number, all as
        // strings.
        Map<String, String> dims = new HashMap<>();
        dims.put("EntityId", "1003");
        dims.put("YearId", "3002");
        dims.put("YearNumber", "FY2025");
        dims.put("PeriodId", "4011");
        dims.put("PeriodNumber", "M_M01");
        dims.put("ScenarioId", "5002");
        dims.put("CurrencyId", "6003");
        dims.put("ProcessId", "7002");
        dims.put("ProcessNumber", "IRpt");
        dims.put("AuditTrailId", "8001");
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        params.put("templateId", 910001L);
        params.put("dimMemberMap", dims);
        params.put("viewDataUnit", 0);
        Map<String, Object> data = new ReportSectionExportService().getExcelDataByInvoke(params);
        // Checked first, with the whole map as the message, so a missing excelData fails with what
        // came back.
        assertNotNull(data.get("excelData"), String.valueOf(data));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream((byte[]) data.get("excelData")))) {
            // Cell B2 (row 1, column 1) must read 1000.0 within 0.001.
            assertEquals(1000.0, book.getSheetAt(0).getRow(1).getCell(1).getNumericCellValue(), 0.001);
        }
        // areaData is checked as text: it must name area A2:B3, which holds the cell B2 read
        // above.
        assertTrue(String.valueOf(data.get("areaData")).contains("\"area\":\"A2:B3\""), String.valueOf(data.get("areaData")));
    }
}
