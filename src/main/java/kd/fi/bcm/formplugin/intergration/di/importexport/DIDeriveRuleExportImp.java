/*
 * Writes the derive rules of one integration scheme to an xlsx workbook. exportTemplate builds a
 * single sheet that holds only a caption row, and exportData reuses that sheet and adds one row
 * per queried rule below it. Column order comes from FIELDS, which the importer also uses to read
 * cells by position.
 */
package kd.fi.bcm.formplugin.intergration.di.importexport;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.di.service.IDIExportService;

/**
 * 特殊转换规则（di_deriverule）导出：一行一条规则，列为编码、名称、描述、状态（1 启用，0 禁用）
 */
public class DIDeriveRuleExportImp implements IDIExportService {

    static final String ENTITY = "di_deriverule";

    /**
     * Must stay aligned with captions(), and with DIDeriveRuleImportImp, which reads cells by
     * index in this order, so reordering here changes the meaning of both the header and the
     * import.
     */
    static final String[] FIELDS = {"number", "name", "description", "status"};

    static String[] captions() {
        return new String[]{ResManager.loadKDString("编码", "DIDeriveRuleExportImp_0", "fi-bcm-formplugin"),
                ResManager.loadKDString("名称", "DIDeriveRuleExportImp_1", "fi-bcm-formplugin"),
                ResManager.loadKDString("描述", "DIDeriveRuleExportImp_2", "fi-bcm-formplugin"),
                ResManager.loadKDString("状态", "DIDeriveRuleExportImp_3", "fi-bcm-formplugin")};
    }

    @Override
    public XSSFWorkbook exportTemplate(Long schemeId) {
        XSSFWorkbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet(ResManager.loadKDString("特殊转换规则", "DIDeriveRuleExportImp_4", "fi-bcm-formplugin"));
        Row header = sheet.createRow(0);
        String[] captions = captions();
        for (int i = 0; i < captions.length; i++) {
            header.createCell(i).setCellValue(captions[i]);
        }
        return workbook;
    }

    @Override
    public XSSFWorkbook exportData(Long schemeId, Object[] ids) {
        XSSFWorkbook workbook = exportTemplate(schemeId);
        Sheet sheet = workbook.getSheetAt(0);
        // Keeps only rules of this scheme whose id is among the chosen ids, and the query sorts
        // them by number; data rows start under the caption row.
        QFilter filter = new QFilter("scheme", "=", schemeId).and("id", "in", ids);
        int rowIndex = 1;
        for (DynamicObject rule : QueryServiceHelper.query(ENTITY, String.join(",", FIELDS), filter.toArray(), "number")) {
            Row row = sheet.createRow(rowIndex++);
            for (int i = 0; i < FIELDS.length; i++) {
                // The boolean status is written as 1 or 0, which the importer's test for "1" reads
                // back; a null text field becomes an empty cell.
                String value = "status".equals(FIELDS[i]) ? (rule.getBoolean("status") ? "1" : "0") : rule.getString(FIELDS[i]);
                row.createCell(i).setCellValue(value == null ? "" : value);
            }
        }
        return workbook;
    }
}
