/*
 * Builds an XLSX status report in memory with Apache POI, publishes it through the temp file cache
 * and returns the download URL. Row 0 holds the scenario, year and period names looked up from the
 * ids in filterIds. Row 1 holds the five column titles. From row 2 down, each report fills one row
 * with its entity and template number and name, plus its status text.
 */
package kd.fi.bcm.formplugin.template.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.ReportStatusEnum;

/**
 * 状态报告：所选报表的组织、模板与报表状态导出为 Excel，返回临时文件下载地址
 */
public class StatusReportExportService {

    /**
     * Passed as the timeout argument of saveAsUrl for the temporary file.
     */
    private static final int TIMEOUT = 5000;

    /** filterIds 需含 model、scenario、year、period 的 id */
    public String exportStatusReport(DynamicObject[] reports, Map<String, Long> filterIds) {
        // Every MemberReader lookup below needs this model number.
        String modelNum = MemberReader.findModelNumberById(filterIds.get("model"));
        // Try-with-resources closes both the workbook and the byte stream whatever the outcome.
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet(ResManager.loadKDString("状态报告", "StatusReportExportService_0", "fi-bcm-formplugin"));
            Row info = sheet.createRow(0);
            info.createCell(0).setCellValue(MemberReader.findScenaMemberById(modelNum, filterIds.get("scenario")).getName());
            info.createCell(1).setCellValue(MemberReader.findFyMemberById(modelNum, filterIds.get("year")).getName());
            info.createCell(2).setCellValue(MemberReader.findPeriodMemberById(modelNum, filterIds.get("period")).getName());
            Row head = sheet.createRow(1);
            String[] titles = {ResManager.loadKDString("组织编码", "StatusReportExportService_1", "fi-bcm-formplugin"),
                    ResManager.loadKDString("组织名称", "StatusReportExportService_2", "fi-bcm-formplugin"),
                    ResManager.loadKDString("模板编码", "StatusReportExportService_3", "fi-bcm-formplugin"),
                    ResManager.loadKDString("模板名称", "StatusReportExportService_4", "fi-bcm-formplugin"),
                    ResManager.loadKDString("报表状态", "StatusReportExportService_5", "fi-bcm-formplugin")};
            for (int i = 0; i < titles.length; i++) {
                head.createCell(i).setCellValue(titles[i]);
            }
            // Data rows start under the title row, so an empty reports array gives a file with
            // only the two header rows.
            int r = 2;
            for (DynamicObject report : reports) {
                Row row = sheet.createRow(r++);
                row.createCell(0).setCellValue(report.getString("entity.number"));
                row.createCell(1).setCellValue(report.getString("entity.name"));
                row.createCell(2).setCellValue(report.getString("template.number"));
                row.createCell(3).setCellValue(report.getString("template.name"));
                // The stored status code is mapped through ReportStatusEnum to its display text.
                row.createCell(4).setCellValue(ReportStatusEnum.getStatusEnumBy(report.getString("reportstatus")).text());
            }
            // The whole workbook is serialized into the byte stream before its bytes are uploaded.
            wb.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(
                    ResManager.loadKDString("状态报告", "StatusReportExportService_0", "fi-bcm-formplugin") + ".xlsx",
                    out.toByteArray(), TIMEOUT);
        } catch (IOException e) {
            // An IOException from building or writing is rethrown unchecked, so no URL is
            // returned.
            throw new IllegalStateException(e);
        }
    }
}
