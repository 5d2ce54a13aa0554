/*
 * Tests the integration scheme edit page. newScheme opens a blank scheme under catalog 300002 with
 * a number and source 300033 set. The tests then save it and check the name and target filled on
 * save. They also check the refusals for duplicate or non-plain numbers, and that an enabled
 * scheme keeps its version.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ISSchemeEditPluginTest {

    private static Launcher newScheme(String number) {
        Map<String, Object> params = new HashMap<>();
        // The catalog arrives as a JSON string holding the id, and the saved scheme stores that id
        // as 300002.
        params.put("templatecatalog", "{\"id\":\"300002\"}");
        params.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_isscheme", params).play("set:number=" + number, "set:issrc=300033");
    }

    @Test
    void newLedgerSchemeGetsTargetAndNameFromProducts() {
        Launcher l = newScheme("IS08").op("save");
        assertTrue(l.shown().contains("op: save done"), l.shown().toString());
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_isscheme", "name,istarg.number,templatecatalog",
                new QFilter[]{new QFilter("number", "=", "IS08")});
        assertEquals("NG 总账-NG 合并报表", saved.getString("name"));
        assertEquals("NG", saved.getString("istarg.number"));
        assertEquals(300002L, saved.getLong("templatecatalog"));
    }

    @Test
    void numbersMustBeNewAndPlainAndEnabledSchemesStayUnchanged() {
        assertTrue(newScheme("IS01").op("save").messages().contains("tip: 方案编码重复，请修改。"));
        // IS-7 is refused for its hyphen; only digits, letters and underscore are accepted.
        assertTrue(newScheme("IS-7").op("save").messages().contains("tip: 编码不可包含数字，字母和下划线以外的字符，请修改后重试。"));
        Launcher l = Launcher.openBill("bcm_isscheme", 300041L, null).play("set:name=改名", "op:save");
        assertTrue(l.messages().contains("tip: 方案已启用不能修改。"), l.shown().toString());
        // After the refused save, the enabled scheme 300041 still shows version V1.0.
        assertTrue(l.shown().contains("field: versionnum = V1.0"), l.shown().toString());
    }
}
