/*
 * Tests the formula import form for the two usage values, "0" and "1". Each test builds an .xls in
 * memory, stores it in the temp file cache, uploads it through the launcher and presses OK. With
 * usage "0", accepted rows come back to the opener as a list of maps with an empty errorInfo, and
 * the form closes. With usage "1", rejected rows produce a downloadable failure workbook whose
 * first column holds the messages for each uploaded row.
 */
package kd.fi.bcm.formplugin.papertemplate.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;

class IntrFormulaImportPluginTest {

    /**
     * Each key is written into both of the first two rows, so row 0 carries the field keys, row 1
     * the titles, and data begins at row 2. Only the first three columns get data cells;
     * formulaname and formuladesc stay empty.
     */
    private static final String[] KEYS = {"executeseq", "modelfield.number", "formula", "formulaname", "formuladesc"};

    /** The import file: field keys, a title row, then one row per formula (order, member, formula). */
    private static String upload(String[]... rows) throws IOException {
        try (HSSFWorkbook wb = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet("sheet1");
            Row keys = sheet.createRow(0);
            Row titles = sheet.createRow(1);
            for (int i = 0; i < KEYS.length; i++) {
                keys.createCell(i).setCellValue(KEYS[i]);
                titles.createCell(i).setCellValue(KEYS[i]);
            }
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r + 2);
                // The order value is parsed as a double, so every row's first string must be
                // numeric: "0" is written as the number 0.0, not as text, which is what makes the
                // range check fire on it.
                row.createCell(0).setCellValue(Double.parseDouble(rows[r][0]));
                row.createCell(1).setCellValue(rows[r][1]);
                row.createCell(2).setCellValue(rows[r][2]);
            }
            wb.write(out);
            // The returned URL is what the tests append to the "upload:attachmentpanelap:" action.
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("formula.xls", out.toByteArray(), 5000);
        }
    }

    /**
     * Seller and purchaser get the same id. The assertions show that usage "0" accepts a DVB
     * formula, while usage "1" rejects it with the message that the entry-version template may not
     * configure DVB.
     */
    private static Launcher open(String usage) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("mergenode", 790012L);
        params.put("seller", 790013L);
        params.put("purchaser", 790013L);
        params.put("usage", usage);
        return Launcher.open("bcm_intrformulaimport", params);
    }

    @Test
    void validFormulasOfAMergeTemplateGoBackToTheOpener() throws IOException {
        Launcher l = open("0");
        FormView view = l.view();
        // Pressing OK before anything is uploaded must throw KDBizException with the "upload the
        // import data first" message, matched exactly.
        assertEquals("导入失败:请先上传导入数据。", assertThrows(KDBizException.class, () -> l.play("click:btnok")).getMessage());
        l.play("upload:attachmentpanelap:" + upload(new String[]{"1", "P7AMT", "GEV(\"P7IM@P7AMT\")*2+PN(\"currentYear\")"},
                new String[]{"2", "P7NOTE", "DVB(\"P7IS@P7AMT\")"}), "click:btnok");
        // The return data holds one map per uploaded row, in upload order; an empty errorInfo
        // string marks a row that passed every check.
        List<?> returned = (List<?>) view.getReturnData();
        assertEquals(2, returned.size());
        assertEquals("", ((Map<?, ?>) returned.get(0)).get("errorInfo"));
        assertEquals("", ((Map<?, ?>) returned.get(1)).get("errorInfo"));
        assertTrue(l.shown().contains("close: bcm_intrformulaimport"));
    }

    @Test
    void invalidRowsAreListedInTheFailureFile() throws IOException {
        Launcher l = open("1");
        l.play("upload:attachmentpanelap:" + upload(new String[]{"0", "P7AMT", "LYV(\"P7IM@P7NOTE\")"},
                new String[]{"3", "P7NOTE", "LYV(\"P7IM@P7AMT\")"},
                new String[]{"4", "P7AMT", "DVB(\"P7IS@P7AMT\")"},
                new String[]{"5", "P7XX", "P7AMT+1"}), "click:btnok");
        // The last "client: download " entry is the failure file. substring(17) drops exactly that
        // 17-character prefix and leaves the temp cache URL.
        String url = l.shown().stream().filter(s -> s.startsWith("client: download ")).reduce((a, b) -> b).get().substring(17);
        List<String> errors = new ArrayList<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url); HSSFWorkbook wb = new HSSFWorkbook(in)) {
            Sheet sheet = wb.getSheetAt(0);
            // The failure sheet has errorInfo in column 0 of row 0, and its data starts at row 2
            // like the upload. So errors.get(i) belongs to the i-th uploaded row.
            assertEquals("errorInfo", sheet.getRow(0).getCell(0).getStringCellValue());
            for (int r = 2; r <= sheet.getLastRowNum(); r++) {
                errors.add(sheet.getRow(r).getCell(0).getStringCellValue());
            }
        }
        // A row's messages are joined, each ending in a newline. Row 1 fails twice: order 0 lies
        // outside [1,100000], and P7IM@P7NOTE is a bad member code in LYV. Row 3 repeats P7AMT
        // from row 1, so it gets the duplicate-code message before the DVB refusal.
        assertEquals("执行顺序的有效范围为[1,100000]的整数。\n计算公式LYV公式的P7IM@P7NOTE的成员编码不正确。\n", errors.get(0));
        assertEquals("多维成员、文本、日期和枚举数据类型的拓展成员不允许设置LYV公式。\n", errors.get(1));
        assertEquals("成员编码重复。\n录入版模板不允许配置DVB公式。\n", errors.get(2));
        assertEquals("填写的成员编码P7XX在合并模型中不存在。\n计算公式输入不正确。\n", errors.get(3));
    }
}
