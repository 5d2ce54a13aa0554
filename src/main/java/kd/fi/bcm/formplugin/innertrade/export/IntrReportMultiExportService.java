/*
 * Exports inter-company trade reports in bulk: doExportExcels loads each report id, skips any that
 * is not in the model, writes its JSON table into a one-sheet workbook and records the download
 * address with its file name. zipFiles then packs the files recorded by the last export into one
 * archive, so it must run after doExportExcels. Progress goes to an optional consumer that is not
 * serialized.
 */
package kd.fi.bcm.formplugin.innertrade.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;
import kd.fi.bcm.business.innertrade.model.IntrField;
import kd.fi.bcm.business.innertrade.model.IntrRow;
import kd.fi.bcm.business.innertrade.model.IntrTable;
import kd.fi.bcm.common.IntrConstant;

/**
 * 内部交易报表批量导出：每张报表(bcm_intrreportentity，数据为表头字段与行的 JSON)导出为一个 Excel 文件；打包下载时再压缩为一个 zip
 */
public class IntrReportMultiExportService implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Lifetime passed when the zip is saved to the temp file cache.
     */
    private static final int TIMEOUT = 3600;

    private final Long modelId;
    private final List<Long> reportIds;
    private final boolean packDownload;
    private final String zipFileName;
    /**
     * Transient, so after deserialization it is null and no progress is reported until it is set
     * again.
     */
    private transient Consumer<Integer> taskConsumer;
    /** 下载地址 -> 文件名 */
    private final Map<String, String> fileMap = new LinkedHashMap<>(16);

    public IntrReportMultiExportService(Long modelId, List<Long> reportIds, boolean packDownload, String zipFileName) {
        this.modelId = modelId;
        this.reportIds = reportIds;
        this.packDownload = packDownload;
        this.zipFileName = zipFileName;
    }

    public void setTaskConsumer(Consumer<Integer> taskConsumer) {
        this.taskConsumer = taskConsumer;
    }

    public boolean isPackDownload() {
        return packDownload;
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * 逐张导出，返回 下载地址 -> 文件名
     */
    public Map<String, String> doExportExcels() {
        // Cleared first so that repeated calls do not mix in files from an earlier run.
        fileMap.clear();
        int done = 0;
        for (Long id : reportIds) {
            DynamicObject report = BusinessDataServiceHelper.loadSingle(id, "bcm_intrreportentity");
            // Counted before the skip check, so skipped reports still advance the progress.
            done++;
            // Skips reports that are missing, that have no model, or that belong to another model;
            // modelId is unboxed for the comparison and throws if it is null.
            if (report == null || report.getDynamicObject("model") == null || report.getDynamicObject("model").getLong("id") != modelId) {
                continue;
            }
            // Template, entity, year and period must all be set on the report, or building the
            // name throws.
            String fileName = fileName(report);
            try (XSSFWorkbook wb = new XSSFWorkbook()) {
                // The sheet is named after the entity number.
                writeSheet(wb.createSheet(report.getDynamicObject("entity").getString("number")), report);
                // The workbook is written to the file store before try-with-resources closes it;
                // the returned address is the map key, so two reports with the same file name
                // remain separate entries.
                fileMap.put(ExportUtil.writeFile(wb, fileName), fileName);
            } catch (IOException e) {
                // An IO failure aborts the whole export as an unchecked exception; files already
                // written stay in fileMap.
                throw new UncheckedIOException(e);
            }
            if (taskConsumer != null) {
                // Percent done; for example, after 3 of 8 reports it is 300 / 8 = 37, and Math.max
                // keeps the divisor at least 1.
                taskConsumer.accept(done * 100 / Math.max(reportIds.size(), 1));
            }
        }
        // Returns a copy, so callers cannot change the map that zipFiles reads.
        return new LinkedHashMap<>(fileMap);
    }

    /**
     * 已导出的文件压缩为一个 zip，返回其 下载地址 -> 文件名
     */
    public Map<String, String> zipFiles() {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The whole zip is built in memory before it is saved, so its size is bounded by the
        // available heap.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            Set<String> names = new HashSet<>();
            for (Map.Entry<String, String> file : fileMap.entrySet()) {
                String name = file.getValue();
                // A duplicate name gets a counter before the extension: a second report.xlsx
                // becomes report(1).xlsx and a third becomes report(2).xlsx.
                for (int i = 1; !names.add(name); i++) {
                    name = file.getValue().replaceFirst("\\.xlsx$", "") + "(" + i + ").xlsx";
                }
                zip.putNextEntry(new ZipEntry(name));
                try (InputStream in = cache.getInputStream(file.getKey())) {
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read returns 0 or -1.
                    for (int n; (n = in.read(buf)) > 0; ) {
                        zip.write(buf, 0, n);
                    }
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // The zip is saved only after the stream is closed, since closing writes the end of the
        // archive; the map holds the single zip address and its name.
        Map<String, String> result = new LinkedHashMap<>(2);
        result.put(cache.saveAsUrl(zipFileName, bytes.toByteArray(), TIMEOUT), zipFileName);
        return result;
    }

    private static String fileName(DynamicObject report) {
        // The name joins the template name, entity number, year number and period number with
        // underscores, for example Tpl_E01_Y1_P1.xlsx.
        return String.join("_", report.getDynamicObject("template").getString("name"), report.getDynamicObject("entity").getString("number"),
                report.getDynamicObject("year").getString("number"), report.getDynamicObject("period").getString("number")) + ".xlsx";
    }

    private static void writeSheet(Sheet sheet, DynamicObject report) {
        String json = report.getString("data");
        // A null or empty data column is treated as a new default table rather than parsed.
        IntrTable table = json == null || json.isEmpty() ? new IntrTable() : JSON.parseObject(json, IntrTable.class);
        // Row 0 holds the field names; data rows start at row 1 and follow the JSON row order.
        Row head = sheet.createRow(0);
        List<IntrField> fields = table.getHead();
        for (int c = 0; c < fields.size(); c++) {
            head.createCell(c).setCellValue(fields.get(c).getName());
        }
        int r = 1;
        for (IntrRow intrRow : table.getRows()) {
            Row row = sheet.createRow(r++);
            for (int c = 0; c < fields.size(); c++) {
                IntrField field = fields.get(c);
                // Values are looked up by field number, so each column lines up with its header; a
                // missing value becomes empty text.
                Object value = intrRow.getData().get(field.getNumber());
                // Fields with a numeric data type are written as numbers after BigDecimal parsing,
                // so "12.50" becomes 12.5; a non-numeric value in such a field throws
                // NumberFormatException.
                if (value != null && IntrConstant.DB_DIGITAL_DATA_TYPE.contains(field.getDataType())) {
                    row.createCell(c).setCellValue(new java.math.BigDecimal(value.toString()).doubleValue());
                } else {
                    row.createCell(c).setCellValue(value == null ? "" : value.toString());
                }
            }
        }
    }
}
