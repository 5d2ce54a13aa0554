// Stand-in for the platform's import page (forms bos_importstart and bcm_batch_bos_importstart): the user uploads an Excel file
// (control "upload"), picks the import type (field "importtype": new, override, overridenew) and starts the import (button
// "btnok"). The file's rows become the entity's rows (see readRows), the import plug-ins run on them, the page shows what they
// logged and closes with the result, so the opener hears its close callback.
package kd.bos.form.plugin.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;

public class ImportStartPlugin extends AbstractFormPlugin implements UploadListener {

    private static final String UPLOAD = "upload";
    private static final String FILE_URL = "fileurl";
    /** The row number of the first data row in the platform's import file. */
    private static final int DATA_ROW = 4;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control upload = getView().getControl(UPLOAD);
        if (upload instanceof AttachmentPanel) {
            ((AttachmentPanel) upload).addUploadListener(this);
        } else if (upload instanceof Image) {
            ((Image) upload).addUploadListener(this);
        }
        addClickListeners("btnok");
    }

    @Override
    public void afterUpload(UploadEvent e) {
        for (Object file : e.getUrls()) {
            Object url = file instanceof Map ? ((Map<?, ?>) file).get("url") : file;
            getPageCache().put(FILE_URL, String.valueOf(url));
            getView().showMessage("file: " + url);
        }
    }

    @Override
    public void click(EventObject evt) {
        if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
            return;
        }
        String url = getPageCache().get(FILE_URL);
        if (url == null) {
            getView().showTipNotification("stand-in: upload a file first");
            return;
        }
        Map<String, Object> result = runImport(url);
        getView().returnDataToParent(result);
        getView().close();
    }

    /** Reads the file, runs the plug-ins on its rows; returns {success, total, failed}. */
    private Map<String, Object> runImport(String url) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String entity = (String) params.get("BillFormId");
        List<JSONObject> rows = readRows(url, entity);
        Map<String, Object> option = new LinkedHashMap<>();
        params.forEach((k, v) -> {
            if (!"plugins".equals(k)) {
                option.put(k, v);
            }
        });
        Object type = getModel().getValue("importtype");
        option.put("importtype", type == null || "".equals(type) ? "new" : type.toString());
        List<String> urls = new ArrayList<>(1);
        urls.add(url);
        option.put("urls", urls);
        ImportLogger logger = new ImportLogger();
        List<ImportLog> logs = new ArrayList<>();
        boolean success = true;
        int failed = 0;
        for (String cls : pluginClasses(params, entity, option)) {
            Object plugin;
            try {
                plugin = Class.forName(cls).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("stand-in: import plug-in " + cls + " cannot be created", e);
            }
            if (plugin instanceof BatchImportPlugin) {
                BatchImportPlugin batch = (BatchImportPlugin) plugin;
                batch.setContext(RequestContext.get(), new ImportContext(option, getView()), null);
                if (!option.containsKey("KeyFields")) {
                    option.put("KeyFields", batch.getDefaultKeyFields());
                }
                List<ImportBillData> bills = new ArrayList<>(rows.size());
                for (JSONObject row : rows) {
                    int r = row.getIntValue("rowNum");
                    bills.add(new ImportBillData(row, r, r + row.getIntValue("rowCount") - 1));
                }
                ApiResult result = batch.importData(bills, logger);
                success &= result.getSuccess();
                // rows the plug-in refused in its result (success false) and not in the log
                if (result.getData() instanceof List) {
                    for (Object item : (List<?>) result.getData()) {
                        Map<?, ?> map = item instanceof Map ? (Map<?, ?>) item : null;
                        if (map != null && Boolean.FALSE.equals(map.get("success"))) {
                            Object data = map.get("data");
                            int r = data instanceof Map && ((Map<?, ?>) data).get("rowNum") != null
                                    ? ((Number) ((Map<?, ?>) data).get("rowNum")).intValue() : -1;
                            if (!logger.getFailedRows().contains(r)) {
                                logger.log(r, String.valueOf(map.get("message"))).fail();
                            }
                        }
                    }
                }
            } else if (plugin instanceof IImportPlugin) {
                // per record: beforeImportData (false skips it), then importData (the saved pks)
                IImportPlugin one = (IImportPlugin) plugin;
                for (JSONObject row : rows) {
                    int before = logs.size();
                    boolean saved = one.beforeImportData(row, option, logs) && !one.importData(row, option, logs).isEmpty();
                    for (int i = before; i < logs.size(); i++) {
                        show("row " + row.getIntValue("rowNum") + ": " + logs.get(i).getMessage());
                    }
                    if (!saved) {
                        failed++;
                        success = false;
                    }
                }
            }
        }
        for (ImportLog log : logger.getLogs()) {
            show(log.toString());
        }
        failed = Math.max(failed, Math.max(logger.getFailed(), logger.getFailedRows().size()));
        getView().showMessage("import: " + rows.size() + " rows, " + failed + " failed");
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", success && failed == 0);
        result.put("total", rows.size());
        result.put("failed", failed);
        return result;
    }

    private void show(String line) {
        ((FormView) getView()).show("import log: " + line);
    }

    /**
     * The plug-ins of this import: those the opener gives (custom param ImportPlugin, or plugins: [{ClassName, ...}], whose other
     * keys become options), then those the registry binds to the entity (importplugins of this page's registry entry).
     */
    @SuppressWarnings("unchecked")
    private List<String> pluginClasses(Map<String, Object> params, String entity, Map<String, Object> option) {
        List<String> classes = new ArrayList<>(2);
        if (params.get("ImportPlugin") != null) {
            classes.add(params.get("ImportPlugin").toString());
        }
        Object plugins = params.get("plugins");
        if (plugins instanceof List) {
            for (Object p : (List<Object>) plugins) {
                Map<String, Object> map = (Map<String, Object>) p;
                if (!Boolean.FALSE.equals(map.get("Enabled"))) {
                    classes.add((String) map.get("ClassName"));
                    map.forEach((k, v) -> {
                        if (!option.containsKey(k) && !"ClassName".equals(k)) {
                            option.put(k, v);
                        }
                    });
                }
            }
        }
        JSONObject bound = FormView.config(getView().getFormShowParameter().getFormId()).getJSONObject("importplugins");
        if (bound != null && bound.getJSONArray(entity) != null) {
            classes.addAll(bound.getJSONArray(entity).toJavaList(String.class));
        }
        return classes;
    }

    /**
     * The rows of the file's first sheet: row 1 holds the field keys (an entry's field as entry.field; a reference by another
     * property than its number as field.prop or entry.field.prop, e.g. model.shownumber), an optional row 2 their
     * names (every cell a part of its key), then the data; empty rows are skipped. A row with a head value starts a record,
     * a row with only entry values adds entry rows to the record before; a sub-entry's field (entry.subentry.field) adds a sub-entry
     * row to the entry row of its line or the one before. Values follow the entity's fields: a base-data field gets {number}, a
     * combo field the value of "name # value", a boolean true/false. Each record gets rowNum (its first row,
     * numbered as in the platform's import file, whose data begins on row 4 after the keys, names and a hint row) and rowCount.
     */
    static List<JSONObject> readRows(String url, String entity) {
        MainEntityType type = entity != null && EntityMetadataCache.isDeclared(entity) ? EntityMetadataCache.getDataEntityType(entity) : null;
        List<JSONObject> records = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook wb = WorkbookFactory.create(in)) {
            Sheet sheet = wb.getSheetAt(0);
            Row head = sheet.getRow(sheet.getFirstRowNum());
            List<String> keys = new ArrayList<>();
            for (int c = 0; c < head.getLastCellNum(); c++) {
                keys.add(head.getCell(c) == null ? "" : formatter.formatCellValue(head.getCell(c)).trim());
            }
            int first = head.getRowNum() + 1;
            Row names = sheet.getRow(first);
            if (names != null && isNameRow(names, keys, formatter)) {
                first++;
            }
            JSONObject record = null;
            for (int r = first; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                JSONObject headValues = new JSONObject(true);
                Map<String, JSONObject> entryValues = new LinkedHashMap<>();
                Map<String, JSONObject> subValues = new LinkedHashMap<>();
                for (int c = 0; row != null && c < keys.size(); c++) {
                    Cell cell = row.getCell(c);
                    String key = keys.get(c);
                    if (key.isEmpty() || cell == null || formatter.formatCellValue(cell).trim().isEmpty()) {
                        continue;
                    }
                    String[] parts = key.split("\\.");
                    IDataEntityProperty prop = type == null ? null : type.getProperty(parts[0]);
                    if (parts.length == 1 || parts.length == 2 && prop instanceof BasedataProp) {
                        put(headValues, parts, 1, value(cell, prop, formatter));
                    } else {
                        IDataEntityProperty field = prop instanceof EntryProp ? ((EntryProp) prop).getItemType().getProperty(parts[1]) : null;
                        if (field instanceof EntryProp && parts.length > 2) {
                            IDataEntityProperty sub = ((EntryProp) field).getItemType().getProperty(parts[2]);
                            put(subValues.computeIfAbsent(parts[0] + "." + parts[1], k -> new JSONObject(true)), parts, 3, value(cell, sub, formatter));
                            continue;
                        }
                        put(entryValues.computeIfAbsent(parts[0], k -> new JSONObject(true)), parts, 2, value(cell, field, formatter));
                    }
                }
                if (headValues.isEmpty() && entryValues.isEmpty() && subValues.isEmpty()) {
                    continue;
                }
                if (!headValues.isEmpty() || record == null) {
                    record = headValues;
                    record.put("rowNum", r - first + DATA_ROW);
                    record.put("rowCount", 0);
                    records.add(record);
                }
                record.put("rowCount", r - first + DATA_ROW + 1 - record.getIntValue("rowNum"));
                for (Map.Entry<String, JSONObject> e : entryValues.entrySet()) {
                    JSONArray entryRows = record.getJSONArray(e.getKey());
                    if (entryRows == null) {
                        entryRows = new JSONArray();
                        record.put(e.getKey(), entryRows);
                    }
                    entryRows.add(e.getValue());
                }
                // a sub-entry's row (entry.subentry.field) goes to the entry row of this or an earlier line
                for (Map.Entry<String, JSONObject> e : subValues.entrySet()) {
                    String[] key = e.getKey().split("\\.");
                    JSONArray entryRows = record.getJSONArray(key[0]);
                    if (entryRows == null) {
                        entryRows = new JSONArray();
                        record.put(key[0], entryRows);
                    }
                    if (entryRows.isEmpty()) {
                        entryRows.add(new JSONObject(true));
                    }
                    JSONObject entryRow = entryRows.getJSONObject(entryRows.size() - 1);
                    if (entryRow.getJSONArray(key[1]) == null) {
                        entryRow.put(key[1], new JSONArray());
                    }
                    entryRow.getJSONArray(key[1]).add(e.getValue());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return records;
    }

    /** Puts the value of column key[0..] at field key[from - 1]; a further part (field.prop) makes it the reference {prop: value}. */
    private static void put(JSONObject values, String[] key, int from, Object value) {
        if (key.length > from) {
            JSONObject ref = new JSONObject(true);
            ref.put(key[from], value instanceof JSONObject ? ((JSONObject) value).get("number") : value);
            value = ref;
        }
        values.put(key[from - 1], value);
    }

    private static boolean isNameRow(Row row, List<String> keys, DataFormatter formatter) {
        boolean any = false;
        for (int c = 0; c < keys.size(); c++) {
            String text = row.getCell(c) == null ? "" : formatter.formatCellValue(row.getCell(c)).trim();
            if (!text.isEmpty()) {
                String key = keys.get(c);
                if (!java.util.Arrays.asList(key.split("\\.")).contains(text)) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    private static Object value(Cell cell, IDataEntityProperty prop, DataFormatter formatter) {
        if (cell.getCellType() == CellType.NUMERIC && !DateUtil.isCellDateFormatted(cell) && !(prop instanceof BasedataProp)) {
            BigDecimal d = BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros();
            Object number = d.scale() <= 0 ? (Object) d.longValueExact() : d;
            return prop instanceof ComboProp || prop instanceof kd.bos.entity.property.TextProp ? number.toString() : number;
        }
        String text = formatter.formatCellValue(cell).trim();
        if (prop instanceof BasedataProp || prop instanceof MulBasedataProp) {
            JSONObject ref = new JSONObject(true);
            ref.put("number", text);
            return ref;
        }
        if (prop instanceof ComboProp) {
            int sep = text.lastIndexOf(" # ");
            if (sep >= 0) {
                return text.substring(sep + 3);
            }
            for (ValueMapItem item : ((ComboProp) prop).getComboItems()) {
                if (text.equals(String.valueOf(item.getName()))) {
                    return item.getValue();
                }
            }
            return text;
        }
        if (prop instanceof BooleanProp) {
            return Boolean.valueOf(text);
        }
        return text;
    }
}
