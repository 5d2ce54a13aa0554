/*
 * Feeds linkage-mapping records to the import plugin as parsed JSON maps. beforeImportData
 * validates a record and adds any problem to the log list it is given. importData then saves the
 * record and returns the new ids, or returns none and logs the reason. The helpers build every
 * record for model CM01, scenario MRpt and entity C01, varying only the number, the groups, the
 * linkage type and the weight.
 */
package kd.fi.bcm.formplugin.linkagemapping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.ImportLogger.ImportLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class LinkageMappingImportTest {

    /**
     * Builds one entry row of the given group. A null weight is concatenated as the JSON literal
     * null, so the field is present but empty.
     */
    private static String row(int group, String type, Integer weight) {
        return "{\"groupnum\":" + group + ",\"groupname\":\"G" + group + "\",\"linkagetype\":\"" + type + "\",\"weight\":" + weight
                + ",\"operator\":\"1\",\"account\":{\"number\":\"1001\"},\"changetype\":{\"number\":\"Current\"},\"mycompany\":{\"number\":\"C01\"},"
                + "\"intercompany\":{\"number\":\"C02\"},\"audittrial\":{\"number\":\"Adjustment\"},\"userdefined1\":{\"number\":\"FMONEY\"}}";
    }

    private static Map<String, Object> record(String number, String rows) {
        return JSONObject.parseObject("{\"number\":\"" + number + "\",\"name\":\"联动\",\"model\":{\"shownumber\":\"CM01\"},\"entryentity\":[" + rows
                + "],\"scenarios\":[{\"isexcept\":\"0\",\"scenariomeb\":{\"number\":\"MRpt\"},\"scenarioscope\":\"10\"}],"
                + "\"applyentity\":[{\"entityisexcept\":\"0\",\"entitynum\":\"C01\",\"entityrange\":\"10\"}]}");
    }

    @Test
    void newRecordIsCheckedAndSavedWithItsEntries() {
        Map<String, Object> data = record("LM01", row(1, "1", 100) + "," + row(2, "3", null));
        List<ImportLog> logs = new ArrayList<>();
        LinkageMappingImport plugin = new LinkageMappingImport();
        // The log list is passed as the assertion message, so a rejection shows its reason.
        assertTrue(plugin.beforeImportData(data, JSON.parseObject("{\"importtype\":\"new\"}"), logs), logs.toString());
        List<Object> ids = plugin.importData(data, JSON.parseObject("{\"importtype\":\"new\"}"), logs);
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(ids.get(0), "bcm_linkagemapping");
        assertEquals(2, saved.getDynamicObjectCollection("entryentity").size());
        assertEquals("1001", saved.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("account").getString("number"));
        assertEquals(1, saved.getDynamicObjectCollection("applyentity").size());
        // A second "new" import of number LM01 saves nothing and logs the duplicate-number message
        // as its last entry.
        assertFalse(plugin.importData(data, JSON.parseObject("{\"importtype\":\"new\"}"), logs).iterator().hasNext());
        assertEquals("编码存在重复，无法新增", logs.get(logs.size() - 1).getMessage());
    }

    @Test
    void groupRulesRejectTheRecord() {
        List<ImportLog> logs = new ArrayList<>();
        // All three records write to one log list, so their messages appear in call order. LM02
        // fails because group 1 weighs 60 instead of 100. LM03 fails because it has a single
        // group. "-LM" fails on a character its number may not contain. The options are null, so
        // these checks run without an import type.
        assertFalse(new LinkageMappingImport().beforeImportData(record("LM02", row(1, "1", 60) + "," + row(2, "1", 100)), null, logs));
        assertFalse(new LinkageMappingImport().beforeImportData(record("LM03", row(1, "1", 100)), null, logs));
        assertFalse(new LinkageMappingImport().beforeImportData(record("-LM", row(1, "1", 100)), null, logs));
        assertEquals("[组1目标权重和不等于100, 至少需要两组数据]", logs.subList(0, 2).toString());
        assertTrue(logs.get(2).getMessage().startsWith("模板编码不可包含"));
    }
}
