/*
 * Drives the period dispatch parameter form through the launcher. The form is opened with a model
 * and a JSON sub-page config, organizations are picked through the multi-member picker, and the
 * config the plugin would save is read back. sendConfig is reached through the view's first form
 * plugin. It must reject a config until both a scenario and an organization are set, and it checks
 * the scenario first.
 */
package kd.fi.bcm.task.periodmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;

class PeriodParamPluginTest {

    private static Launcher open(String config) {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("initdata", new HashMap<>());
        params.put("subpageconfig", config);
        return Launcher.open("bcm_dispatchperiod", params);
    }

    /** A row of the multi-member picker: columns 2..6 are number, name, id, scope, pid. */
    private static DynamicObjectCollection picked(String number, String name, long id, int scope) {
        // The index-based sets below rely on this property order. Index 5 is filltypevalue, which
        // carries the scope, and id and seq at 0 and 1 stay unset.
        DynamicObjectType type = new DynamicObjectType("p8_pickrow");
        for (String p : new String[]{"id", "seq", "mnum", "mname", "mid", "filltypevalue", "pid"}) {
            type.addProperty(new DynamicSimpleProperty(p, Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        DynamicObject row = new DynamicObject(type);
        row.set(2, number);
        row.set(3, name);
        row.set(4, id);
        row.set(5, scope);
        row.set(6, 0L);
        rows.add(row);
        return rows;
    }

    @Test
    void pickedOrganizationsGoIntoTheSavedConfig() {
        Launcher l = open("{\"year\":3002,\"period\":4011,\"optype\":\"2\"}").click("entity");
        // Clicking entity must open the multi-member picker as the first opened form.
        assertEquals("bcm_mulmemberf7base_tem", l.opened().get(0).getFormId());
        // returnData hands the picker's row back to the form. The entity field then shows the name
        // plus the range, "itself and descendants" for scope 50 on G01.
        l.returnData(picked("G01", "演示集团", 1002L, 50)).set("scenario", 5002L);
        assertEquals("演示集团的本身及后代", l.view().getModel().getValue("entity"));
        String config = ((PeriodParamPlugin) l.view().getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().get(0)).sendConfig();
        // The saved config keeps optype "2" from the opened config and records the organization id
        // and scope as strings.
        assertTrue(config.contains("\"optype\":\"2\"") && config.contains("\"id\":\"1002\"") && config.contains("\"scope\":\"50\""), config);
    }

    @Test
    void configWithoutScenarioOrOrganizationIsRejected() {
        // A null config opens the form with no scenario and no organization, so the first
        // sendConfig call fails on the scenario.
        Launcher l = open(null);
        PeriodParamPlugin plugin = (PeriodParamPlugin) l.view().getService(kd.bos.form.plugin.FormViewPluginProxy.class).getPlugIns().get(0);
        assertEquals("请选择情景。", assertThrows(KDBizException.class, plugin::sendConfig).getMessage());
        l.set("scenario", 5002L);
        assertEquals("请选择组织。", assertThrows(KDBizException.class, plugin::sendConfig).getMessage());
    }
}
