/*
 * Exports reports as CSV. The inherited workbook building runs unchanged, and only the upload step
 * is overridden to turn each finished workbook into comma-separated UTF-8 text. doExport_Excels
 * takes one of two paths. The integrated path builds one file per report data type and export
 * file, limited to the organizations mapped to that type. The plain path builds one file per
 * export file. exportOneFile resets the per-file naming state before each file, toCsv and quote do
 * the text conversion, and progress is forced to complete even when an error is thrown.
 */
package kd.fi.bcm.formplugin.report.export.csv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.google.common.collect.HashMultimap;

import kd.fi.bcm.common.util.ThrowableHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.formplugin.report.ReportDataSelectScheme;
import kd.fi.bcm.formplugin.report.ReportMultiExportService;
import kd.fi.bcm.formplugin.report.util.ReportDataSchemeUtil;
import kd.fi.bcm.formplugin.report.export.ReportExportInfo;
import kd.fi.bcm.formplugin.report.export.ReportExportOneFileTaskService;

/**
 * 导出为 CSV：每个导出文件照常生成工作簿，上传时按页签顺序逐行写成逗号分隔的 UTF-8 文本（页签之间空一行）
 */
public class ReportExportCsvFileTaskService extends ReportExportOneFileTaskService {

    @Override
    public List<String> doExport_Excels() {
        try {
            if (isJQExport) {
                // 集成导出：每种报表数据（取数方案项）只导出映射到它的组织，过程、审计线索、币种取方案项的
                ReportDataSelectScheme rdss = ReportDataSchemeUtil.getReportDataSelectScheme(new SchemeContext(getModelId()), "2");
                // Each entry maps a report data number to the organization numbers exported under
                // it.
                for (Map.Entry<String, Set<String>> entry : reportData2OrgMap.entrySet()) {
                    Map<String, DynamicObject> reportData = rdss.searchSchemeByNumber(entry.getKey());
                    setDimNum2Items(reportData);
                    DynamicObject process = reportData.get("Process");
                    // Cleared first, so the map only ever holds the current entry's process.
                    processMap.clear();
                    processMap.put(process.getString("number"), process);
                    this.process = process;
                    this.audittrial = reportData.get("AuditTrail");
                    // When the scheme item has no currency, the currency set earlier stays in
                    // effect.
                    if (reportData.get("Currency") != null) {
                        cyDy = reportData.get("Currency");
                        setCyObj_view(reportData.get("Currency"));
                    }
                    for (ReportExportInfo pair : this.tempReportInfo.getExportInfos()) {
                        // The key list and map are working copies, so removing other
                        // organizations' reports leaves the shared export info intact for the next
                        // entry; the filter analyzers are shared, not copied.
                        ReportExportInfo orgPair = new ReportExportInfo(new ArrayList<>(pair.getUnweavings()),
                                new HashMap<>(pair.getWeavings()), pair.getFilterAnalyiers());
                        // The organization is the third "|" segment of a key: for "Y|P|A01|T" it
                        // is "A01", and the key is kept only if A01 is mapped to this report data
                        // type.
                        orgPair.getUnweavings().removeIf(k -> !entry.getValue().contains(k.split("\\|")[2]));
                        orgPair.getWeavings().keySet().removeIf(k -> !entry.getValue().contains(k.split("\\|")[2]));
                        // No file is produced when no sheets are left for this type.
                        if (orgPair.getUnWeavingSize() == 0 && orgPair.getWeavingSize() == 0) {
                            continue;
                        }
                        // Tags the file with the report data number it was built for.
                        orgPair.setReportDataType(entry.getKey());
                        exportOneFile(orgPair);
                    }
                }
            } else {
                for (ReportExportInfo pair : this.tempReportInfo.getExportInfos()) {
                    if (pair.getUnWeavingSize() == 0 && pair.getWeavingSize() == 0) {
                        continue;
                    }
                    // Only this path sets the current file info before exporting.
                    setCurrentFileInfo(pair);
                    exportOneFile(pair);
                }
            }
        } catch (Exception e) {
            log.warn(this.getClass().toString() + ":" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 30));
            // Runtime exceptions pass through unchanged, and checked ones are wrapped.
            throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
        } finally {
            if (this.tempReportInfo != null) {
                // Runs on success and failure alike: the completed count jumps to the batch total
                // and the consumer receives 100, so progress is never left partly filled.
                this.setCompleteSheet(new AtomicInteger(this.tempReportInfo.getSize()));
            }
            if (this.getTaskConsumer() != null) {
                this.getTaskConsumer().accept(100);
            }
        }
        return this.fileUrls;
    }

    private void exportOneFile(ReportExportInfo pair) {
        // A fresh file context and sheet-name multimap for each file, so sheet names from an
        // earlier file do not affect the names in this one.
        fileContext = new ReportMultiExportService.FileContext();
        sheetName2Name = HashMultimap.create();
        doExport_Excel(pair);
    }

    @Override
    protected String getFileSuffix() {
        return "csv";
    }

    @Override
    public String upLoadFileTemp(String fileName, SXSSFWorkbook workbook) {
        // SXSSF workbooks are write-only streams, so the workbook is written as xlsx bytes in
        // memory and read back as an XSSFWorkbook whose rows can be iterated.
        try (ByteArrayOutputStream xlsx = new ByteArrayOutputStream()) {
            workbook.write(xlsx);
            try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(xlsx.toByteArray()));
                 ByteArrayOutputStream csv = new ByteArrayOutputStream()) {
                // Written as plain UTF-8 bytes with no byte-order mark.
                csv.write(toCsv(book).getBytes(StandardCharsets.UTF_8));
                return downloadFile(csv, fileName, "." + getFileSuffix());
            }
        } catch (IOException e) {
            log.warn(ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 20));
            // An IO failure yields an empty URL instead of an exception.
            return "";
        } finally {
            // dispose deletes the temporary files SXSSF keeps for flushed rows, and it runs even
            // when the conversion fails.
            workbook.dispose();
        }
    }

    private static String toCsv(XSSFWorkbook book) {
        // DataFormatter renders each cell as its formatted display text rather than its raw stored
        // value.
        DataFormatter formatter = new DataFormatter();
        StringBuilder sb = new StringBuilder();
        for (int s = 0; s < book.getNumberOfSheets(); s++) {
            // Every row already ends with CRLF, so this extra CRLF leaves one empty line between
            // sheets.
            if (s > 0) {
                sb.append("\r\n");
            }
            Sheet sheet = book.getSheetAt(s);
            for (int r = 0; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // A missing row still produces an empty line, so row positions match the sheet.
                if (row != null) {
                    // getLastCellNum is one past the last cell, so c covers every column up to the
                    // last one used; rows are not padded to a common width.
                    for (int c = 0; c < row.getLastCellNum(); c++) {
                        if (c > 0) {
                            sb.append(',');
                        }
                        Cell cell = row.getCell(c);
                        // Gaps inside a row become empty fields.
                        sb.append(quote(cell == null ? "" : formatter.formatCellValue(cell)));
                    }
                }
                sb.append("\r\n");
            }
        }
        return sb.toString();
    }

    private static String quote(String value) {
        // Only fields that contain a comma, a double quote, CR or LF are quoted, with inner quotes
        // doubled: a"b,c becomes "a""b,c". Other text is written as is.
        if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
            return '"' + value.replace("\"", "\"\"") + '"';
        }
        return value;
    }
}
