/*
 * Imports derive rules for one scheme from an uploaded xlsx held in the temp file cache. The
 * scheme's existing rules are loaded first and keyed by number. Each data row is read by position
 * using the export's FIELDS, then checked, then applied to the existing rule or to a new one. All
 * accepted rules are saved in one call at the end. Row errors are collected instead of aborting
 * the import, and the results are exposed through getErrorMsgs and getSuccessCount.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.ImportStartData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIImportService;

/**
 * 特殊转换规则导入：文件格式同导出；编码在方案内已存在时，"覆盖并新增"更新该规则，"新增"记为失败
 */
public class DIDeriveRuleImportImp implements IDIImportService {

    /**
     * Filled across the whole importData call, one formatted message per rejected row; it is never
     * cleared, so a reused instance keeps earlier messages.
     */
    private final List<Object> errorMsgs = new ArrayList<>();

    private int successCount;

    @Override
    public void importData(String url, long schemeId, String importType) {
        // Only the override-and-add type lets a row update a rule whose number already exists; any
        // other type rejects such rows in check.
        boolean override = ImportStartData.ImportStartTypeEnum.OVERRIDENEW.getType().equals(importType);
        Map<String, DynamicObject> exists = new HashMap<>();
        // Loaded as full business objects rather than queried rows, because matching rules are
        // modified and saved again; a later duplicate number in the map replaces an earlier one.
        for (DynamicObject rule : BusinessDataServiceHelper.load(DIDeriveRuleExportImp.ENTITY,
                "id,number,name,description,status,scheme,modifier,modifytime", new QFilter("scheme", "=", schemeId).toArray())) {
            exists.put(rule.getString("number"), rule);
        }
        List<DynamicObject> saves = new ArrayList<>();
        DataFormatter formatter = new DataFormatter();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             XSSFWorkbook workbook = new XSSFWorkbook(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            // Row 0 is the caption row written by the export; missing rows and rows whose cells
            // are all blank after trimming are skipped silently.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                String[] values = new String[DIDeriveRuleExportImp.FIELDS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = formatter.formatCellValue(row.getCell(i)).trim();
                }
                if (String.join("", values).isEmpty()) {
                    continue;
                }
                String error = check(values, exists, override, saves);
                if (error != null) {
                    // The message uses r + 1 so the reported row matches the row number a
                    // spreadsheet shows; for example index 1 is reported as row 2.
                    errorMsgs.add(String.format(ResManager.loadKDString("第%1$s行：%2$s\n", "DIDeriveRuleImportImp_0", "fi-bcm-formplugin"), r + 1, error));
                    continue;
                }
                // A row that reaches this point with an existing number means override is on, so
                // the stored rule is updated in place; otherwise a new rule is created for the
                // scheme.
                DynamicObject rule = exists.get(values[0]);
                if (rule == null) {
                    rule = BusinessDataServiceHelper.newDynamicObject(DIDeriveRuleExportImp.ENTITY);
                    rule.set("number", values[0]);
                    rule.set("scheme", schemeId);
                }
                rule.set("name", values[1]);
                rule.set("description", values[2]);
                // Only the exact text "1" enables the rule; "0", "true", a blank cell or anything
                // else saves it as disabled.
                rule.set("status", "1".equals(values[3]) ? "1" : "0");
                rule.set("modifier", RequestContext.get().getCurrUserId());
                rule.set("modifytime", new Date());
                saves.add(rule);
            }
        } catch (IOException | RuntimeException e) {
            // A failure while reading the file aborts the whole import before the save, so no row
            // is stored.
            throw new KDBizException(String.format(ResManager.loadKDString("读取导入文件失败：%s", "DIDeriveRuleImportImp_1", "fi-bcm-formplugin"), e.getMessage()));
        }
        // Saving happens once, after every row is read, and the success count equals the number of
        // rows accepted.
        SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        successCount = saves.size();
    }

    /**
     * Returns null when the row is acceptable, otherwise the message to record. A duplicate is
     * detected against rows already accepted, so when rows 2 and 5 share number R1, row 2 is kept
     * and row 5 fails.
     */
    private String check(String[] values, Map<String, DynamicObject> exists, boolean override, List<DynamicObject> saves) {
        if (values[0].isEmpty() || values[1].isEmpty()) {
            return ResManager.loadKDString("编码和名称不能为空。", "DIDeriveRuleImportImp_2", "fi-bcm-formplugin");
        }
        if (saves.stream().anyMatch(d -> values[0].equals(d.getString("number")))) {
            return ResManager.loadKDString("文件中编码重复。", "DIDeriveRuleImportImp_3", "fi-bcm-formplugin");
        }
        if (exists.containsKey(values[0]) && !override) {
            return String.format(ResManager.loadKDString("编码“%s”已存在。", "DIDeriveRuleImportImp_4", "fi-bcm-formplugin"), values[0]);
        }
        return null;
    }

    @Override
    public List<Object> getErrorMsgs() {
        return errorMsgs;
    }

    @Override
    public Integer getSuccessCount() {
        return successCount;
    }
}
