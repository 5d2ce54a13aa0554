/*
 * Exports chosen templates of a model to a single-sheet xlsx workbook. The sheet has a header row
 * of HEAD field names, then one row per loaded template, with each field turned into text by
 * toText. The workbook is passed to ExportUtil.writeFile, whose result is returned.
 */
package kd.fi.bcm.business.invest.helper;

import java.io.IOException;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * 投资抵销底稿模板的引出：每个模板一行（表头字段，投资关系类型与适用合并方案为编码列表）
 */
public class InvTmplImportExportHelper {

    /**
     * Serves both as the load field list and as the column order, so column c of every row holds
     * field HEAD[c].
     */
    private static final String[] HEAD = {"number", "name", "templatecatalog", "versionnumber", "effectivedate", "expiringdate", "status",
            "process", "executeorder", "spreadtype", "invrelationtype", "relacslscheme"};

    private InvTmplImportExportHelper() {
    }

    /** 引出体系 modelId 下的模板 tmplIds，返回下载地址；没有模板时为 null */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws IOException {
        // Filters by both model and id, so ids that belong to another model are dropped without
        // notice.
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_papertemplate", String.join(",", HEAD),
                new QFilter("model", "=", modelId).and("id", "in", tmplIds).toArray());
        if (tmpls.length == 0) {
            return null;
        }
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet sheet = wb.createSheet("template");
            Row head = sheet.createRow(0);
            for (int c = 0; c < HEAD.length; c++) {
                head.createCell(c).setCellValue(HEAD[c]);
            }
            // Data rows start at index 1 because row 0 holds the header.
            for (int r = 0; r < tmpls.length; r++) {
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < HEAD.length; c++) {
                    row.createCell(c).setCellValue(toText(tmpls[r].get(HEAD[c])));
                }
            }
            return ExportUtil.writeFile(wb, "invelimtemplate.xlsx");
        }
    }

    /** 引用写编码，多选引用写编码列表（逗号分隔），空值写空串 */
    private static String toText(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        if (value instanceof Iterable) {
            StringJoiner numbers = new StringJoiner(",");
            for (Object item : (Iterable<?>) value) {
                // Multi-select entries carry the referenced object under fbasedataid; when that
                // property exists its value is read, otherwise the item itself is taken as the
                // reference.
                DynamicObject ref = item instanceof DynamicObject && ((DynamicObject) item).getDataEntityType().getProperties().containsKey("fbasedataid")
                        ? ((DynamicObject) item).getDynamicObject("fbasedataid") : (DynamicObject) item;
                // A null reference leaves an empty slot, so references A, null, B give "A,,B".
                numbers.add(ref == null ? "" : ref.getString("number"));
            }
            return numbers.toString();
        }
        return value == null ? "" : value.toString();
    }
}
