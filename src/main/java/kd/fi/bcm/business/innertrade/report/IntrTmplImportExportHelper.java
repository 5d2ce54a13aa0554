/*
 * Exports a model's templates to a two-sheet xlsx workbook and returns what ExportUtil.writeFile
 * gives back. The template sheet has one row per template, holding the HEAD columns. The field
 * sheet holds, under its header, one row per template field and then one row per dimension scope
 * entry, each keyed by template number. writeRow turns referenced objects into their numbers, so
 * rows carry codes rather than objects.
 */
package kd.fi.bcm.business.innertrade.report;

import java.io.IOException;
import java.util.Set;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.export.ExportUtil;

/**
 * 内部交易底稿模板的引出：模板表头一页，模板字段（拓展模型字段）与维度/拓展字段范围一页
 */
public class IntrTmplImportExportHelper {

    /**
     * Column order of the template sheet. The same names are read as properties from each loaded
     * template, so every entry must be in the load's select list.
     */
    private static final String[] HEAD = {"number", "name", "templatecatalog", "versionnumber", "effectivedate", "expiringdate", "status", "sequence", "extdimid"};

    private IntrTmplImportExportHelper() {
    }

    /** 引出体系 modelId 下的模板 tmplIds，返回下载地址；没有模板时为 null */
    public static String exportTmpls(long modelId, Set<Long> tmplIds) throws IOException {
        DynamicObject[] tmpls = BusinessDataServiceHelper.load("bcm_papertemplate",
                "number,name,templatecatalog,versionnumber,effectivedate,expiringdate,status,sequence,extdimid,papertemplatefield.extmodelfield,"
                        + "dimfieldscopeentry.dimension,dimfieldscopeentry.extendfield,dimfieldscopeentry.isfix,dimfieldscopeentry.enumscope",
                new QFilter("model", "=", modelId).and("id", "in", tmplIds).toArray());
        if (tmpls.length == 0) {
            return null;
        }
        // try-with-resources closes the workbook once writeFile has returned or thrown.
        try (XSSFWorkbook wb = new XSSFWorkbook()) {
            Sheet head = wb.createSheet("template");
            // The cast passes the names as the individual cell values of the header row.
            writeRow(head.createRow(0), (Object[]) HEAD);
            Sheet fields = wb.createSheet("field");
            writeRow(fields.createRow(0), "template", "extmodelfield", "dimension", "extendfield", "isfix", "enumscope");
            // This counter is shared across all templates, so each template's rows follow the
            // previous template's rows on the field sheet.
            int fieldRow = 1;
            for (int i = 0; i < tmpls.length; i++) {
                DynamicObject tmpl = tmpls[i];
                Object[] values = new Object[HEAD.length];
                for (int c = 0; c < HEAD.length; c++) {
                    values[c] = tmpl.get(HEAD[c]);
                }
                // Row 0 is the header, so template i goes to row i + 1.
                writeRow(head.createRow(i + 1), values);
                for (DynamicObject field : tmpl.getDynamicObjectCollection("papertemplatefield")) {
                    // Field rows fill only the extmodelfield column, while scope rows fill the
                    // last four, so the columns that are set tell the two row kinds apart.
                    writeRow(fields.createRow(fieldRow++), tmpl.getString("number"), field.get("extmodelfield"), null, null, null, null);
                }
                for (DynamicObject scope : tmpl.getDynamicObjectCollection("dimfieldscopeentry")) {
                    writeRow(fields.createRow(fieldRow++), tmpl.getString("number"), null, scope.get("dimension"), scope.get("extendfield"),
                            scope.get("isfix"), scope.get("enumscope"));
                }
            }
            return ExportUtil.writeFile(wb, "innertradetemplate.xlsx");
        }
    }

    /** 一行单元格：引用写编码，空值写空串 */
    static void writeRow(Row row, Object... values) {
        for (int c = 0; c < values.length; c++) {
            Object value = values[c];
            if (value instanceof DynamicObject) {
                // Reference values such as dimension, extendfield or extmodelfield become their
                // number. Other values go through toString, so Boolean true becomes "true", and
                // null becomes an empty cell text.
                value = ((DynamicObject) value).getString("number");
            }
            row.createCell(c).setCellValue(value == null ? "" : value.toString());
        }
    }
}
