/*
 * Tests four small dialogs of the integration scheme area: the public mapping picker, the AI
 * mapping settings, the data source catalog and the join field pickers. Each is opened through
 * Launcher with custom parameters and checked by what it shows, returns or saves.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SchemeDialogsTest {

    @Test
    void pubMappingSelectReturnsSelectedEntryIdsOrAsksForOne() {
        Map<String, Object> params = new HashMap<>();
        params.put("modelId", 1L);
        // Confirming with no row selected only shows a tip, and the same page then takes the
        // second try.
        Launcher l = Launcher.open("bcm_pubmappingselect", params).click("btn_ok");
        assertTrue(l.messages().contains("tip: 请选择一条数据。"), l.shown().toString());
        l.play("rows:entryentity:0", "click:btn_ok");
        // The return value is a list of the selected entry ids, here one.
        assertTrue(l.shown().contains("returned: [300222]"), l.shown().toString());
    }

    @Test
    void aiMappingSavesChangedAndNewOptions() {
        Map<String, Object> params = new HashMap<>();
        params.put("schemeId", 300041L);
        params.put("KEY_MODEL_ID", 1L);
        Launcher l = Launcher.open("bcm_isschemeaimapping", params);
        // On opening, the page shows the saved distance 0.8 for scheme 300041.
        assertTrue(l.shown().contains("field: distance = 0.8"), l.shown().toString());
        l.play("set:distance=0.9", "set:algorithms=KNN", "click:btn_save");
        // Settings are stored one row per option id, so the map keys each saved value by its
        // option.
        Map<Long, String> values = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bcm_aimappingsetting", "optionid,value",
                new QFilter[]{new QFilter("scheme", "=", 300041L)})) {
            values.put(row.getLong("optionid"), row.getString("value"));
        }
        assertEquals("0.9", values.get(300051L));
        assertEquals("KNN", values.get(300052L));
    }

    @Test
    void dataSourceCatalogGetsNextSequenceUnderParent() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("parent", "300011");
        Launcher l = Launcher.open("bcm_datasourcecatalog", params);
        // Before anything is saved, the next sequence under parent 300011 is already 2.
        assertTrue(l.shown().contains("field: sequence = 2"), l.shown().toString());
        l.play("set:number=DSX", "set:name=合并数据源", "op:save");
        DynamicObject saved = QueryServiceHelper.queryOne("bcm_datasourcecatalog", "parent,sequence,level",
                new QFilter[]{new QFilter("number", "=", "DSX")});
        assertEquals(300011L, saved.getLong("parent"));
        assertEquals(1, saved.getInt("level"));
    }

    @Test
    void joinDialogsOfferFieldsAndReturnChoice() {
        Map<String, Object> params = new HashMap<>();
        // Each item is split at ';' into a value and a caption shown as "number  编码"; "bad" has no
        // ';' and is left out of the combo.
        params.put("comboItems", Arrays.asList("number;编码", "name;名称", "bad"));
        params.put("rowIndex", 2);
        Launcher l = Launcher.open("bcm_isdatasourcejion", params).play("set:joinfield=name", "click:btn_ok");
        assertTrue(l.shown().contains("combo: joinfield = [number=number  编码, name=name  名称]"), l.shown().toString());
        // rowIndex comes back unchanged alongside the chosen field.
        assertTrue(l.shown().contains("returned: {joinfield=name, rowIndex=2}"), l.shown().toString());
        params.put("key", "org");
        l = Launcher.open("bcm_selectbdconfig", params).play("set:joinfield=number", "click:btn_cancel");
        // Cancel returns cancel=1 and a null joinfield even though number was set, and echoes
        // rowIndex and key.
        assertTrue(l.shown().contains("returned: {cancel=1, joinfield=null, rowIndex=2, key=org}"), l.shown().toString());
    }
}
