/*
 * Passes four template rows straight to CheckTmplBatchImportPlugin.importData, with no form
 * involved, and checks that the result fails with one message per row, in input order. Each row
 * breaks one rule: the model is missing, the number contains a hyphen, the number CKT01 already
 * exists, or the model number XX does not exist.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.launcher.Launcher;

class CheckTmplBatchImportPluginTest {

    private static ImportBillData row(String json) {
        return new ImportBillData(JSONObject.parseObject(json), 0, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void rowsFailValidationWithTheirReason() {
        // Called only for its side effects; the result is discarded.
        Launcher.tasks();
        CheckTmplBatchImportPlugin plugin = new CheckTmplBatchImportPlugin();
        // The plugin runs outside any form, so it gets the current request context and an empty
        // import context.
        plugin.setContext(RequestContext.get(), new ImportContext(), null);
        ApiResult result = plugin.importData(Arrays.asList(
                row("{\"number\":\"T1\",\"name\":\"模板\"}"),
                row("{\"model\":{\"shownumber\":\"CM01\"},\"number\":\"CK-01\",\"name\":\"模板\"}"),
                row("{\"model\":{\"shownumber\":\"CM01\"},\"number\":\"CKT01\",\"name\":\"新模板\"}"),
                row("{\"model\":{\"shownumber\":\"XX\"},\"number\":\"T2\",\"name\":\"模板\"}")), new ImportLogger());
        // One bad row is enough to make the whole result fail.
        assertFalse(result.getSuccess());
        // getData holds one map per row, indexed like the input list.
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getData();
        assertEquals("体系不能为空。", rows.get(0).get("message"));
        assertEquals("字段“编码”只能输入字母跟数字。", rows.get(1).get("message"));
        assertEquals("导入的模板编码已存在，新增数据失败。", rows.get(2).get("message"));
        assertEquals("系统中不存在导入的体系编码。", rows.get(3).get("message"));
    }
}
