/*
 * Runs the adjustment-setting import plugin on three rows, inside an import page that is a child
 * of the entry-setting list. The parent list's page cache supplies the model id and template
 * 500001. importData returns one message per input row, in input order, and saves the rows that
 * pass.
 */
package kd.fi.bcm.formplugin.papertemplate.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class AdjSettingBatchImportPluginTest {

    /**
     * Holds one entry row. Each dimension names its member tree as a class type and its member by
     * number, and debitnumber holds the formula Bn().
     */
    private static final String ENTRY = "[{\"accountclasstype\":\"bcm_accountmembertree\",\"accountdyn\":{\"number\":\"1001\"},"
            + "\"audittrailclasstype\":\"bcm_audittrialmembertree\",\"audittraildyn\":{\"number\":\"ADJAT\"},"
            + "\"changetypeclasstype\":\"bcm_changetypemembertree\",\"changetypedyn\":{\"number\":\"Current\"},"
            + "\"datasortclasstype\":\"bcm_userdefinedmembertree\",\"datasortdyn\":{\"number\":\"Default\"},"
            + "\"multigaapclasstype\":\"bcm_userdefinedmembertree\",\"multigaapdyn\":{\"number\":\"PRC\"},"
            + "\"entity\":\"1\",\"mycompany\":\"1\",\"opcompany\":\"0\",\"debitnumber\":\"Bn()\"}]";

    /**
     * Every row shares the same entry JSON and differs only in number and business type.
     */
    private static ImportBillData row(String number, String businessType) {
        return new ImportBillData(JSONObject.parseObject("{\"number\":\"" + number + "\",\"name\":\"往来抵销\",\"status\":\"1\",\"businesstypenum\":\""
                + businessType + "\",\"process\":{\"number\":\"ADJ\"},\"islinkage\":\"0\",\"journaltype\":\"1\",\"entryentity\":" + ENTRY + "}"), 0, 0);
    }

    @Test
    @SuppressWarnings("unchecked")
    void importsEntrySettingsOfTheTemplateOpenInTheList() {
        // the import page is a child of the entry-setting list of paper template ADJ01
        Launcher l = Launcher.openChild("bcm_adjsettinglist", "bos_importstart", null, null);
        // Both values are put into the parent list's page cache as strings.
        l.root().getPageCache().put("KEY_MODEL_ID", "1");
        l.root().getPageCache().put("templateid", "500001");
        AdjSettingBatchImportPlugin plugin = new AdjSettingBatchImportPlugin();
        // The import context is given importtype "new" and the launcher's view.
        plugin.setContext(RequestContext.get(), new ImportContext(Collections.singletonMap("importtype", "new"), l.view()), null);
        // The third row repeats AS01 from the first row, so it fails as a duplicate within the
        // file even though the first one passed.
        ApiResult result = plugin.importData(Arrays.asList(row("AS01", "B01"), row("AS02", "B03"), row("AS01", "B02")), new ImportLogger());

        // Overall success is false because at least one row failed. A passing row gets an empty
        // message.
        assertFalse(result.getSuccess());
        List<Map<String, Object>> rows = (List<Map<String, Object>>) result.getData();
        assertEquals("", rows.get(0).get("message"));
        assertEquals("业务类型字段填写错误。", rows.get(1).get("message")); // B03 is outside the template's scope
        assertEquals("导入文件里模板编码 AS01 重复。", rows.get(2).get("message"));
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_adjsetting", "businesstype,process.number,entryentity.accountdyn,entryentity.debit",
                new QFilter[]{new QFilter("templateid", "=", 500001L), new QFilter("number", "=", "AS01")});
        assertEquals("B01", saved.getString("businesstype"));
        assertEquals("ADJ", saved.getString("process.number"));
        // Account number 1001 is stored as member id 2003, and debitnumber Bn() lands in the
        // entry's debit field.
        assertEquals(2003L, saved.getLong("entryentity.accountdyn"));
        assertEquals("Bn()", saved.getString("entryentity.debit"));
    }
}
