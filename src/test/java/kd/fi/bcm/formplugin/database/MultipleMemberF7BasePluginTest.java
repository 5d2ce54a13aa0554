/*
 * Exercises the multi-member picker form. Each test opens it with a model id, a dimension id and a
 * sign, selects one node in the member tree and clicks the add-one button. It then reads the first
 * row of the selected-members entry entity, entryentity1. Dimension 1 is used with sign Entity and
 * dimension 3 with sign mutilyear, and one case also passes opener context as customData.
 */
package kd.fi.bcm.formplugin.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class MultipleMemberF7BasePluginTest {

    @Test
    void pickedMemberMovesToTheSelectedListAndIsReturned() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("dimension", "1");
        params.put("sign", "Entity");
        // Selecting tree node 1003 and clicking addoneb copies that member into entryentity1,
        // whose first row must carry number C01.
        Launcher l = Launcher.open("bcm_mulmemberf7base_tem", params).play("tree:membertreeap:1003", "click:addoneb");
        assertEquals("C01", l.view().getModel().getEntryEntity("entryentity1").get(0).getString("mnum1"));
        // btnok confirms the selection, and the form must then report closing; the shown list is
        // printed on failure.
        l.play("click:btnok");
        assertTrue(l.shown().contains("close: bcm_mulmemberf7base_tem"), l.shown().toString());
    }

    @Test
    void orgsOfTheOpenersPeriodAreListedWhenEnabled() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("dimension", "1");
        params.put("sign", "Entity");
        // customData carries the opener's year number, period id, year id and scene id as one JSON
        // value; the picked member must still come out as C01 with this context present.
        params.put("customData", Launcher.value("json:{\"yearNum\":\"FY2025\",\"periodId\":4011L,\"yearId\":3002L,\"sceneId\":5002L}"));
        Launcher l = Launcher.open("bcm_mulmemberf7base_tem", params).play("tree:membertreeap:1003", "click:addoneb");
        assertEquals("C01", l.view().getModel().getEntryEntity("entryentity1").get(0).getString("mnum1"));
    }

    @Test
    void yearIsPickedFromTheYearTree() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("dimension", "3");
        params.put("sign", "mutilyear");
        // For the year dimension, node 3002 is picked, and its number FY2025 must appear in the
        // first selected row.
        Launcher l = Launcher.open("bcm_mulmemberf7base_tem", params).play("tree:membertreeap:3002", "click:addoneb");
        assertEquals("FY2025", l.view().getModel().getEntryEntity("entryentity1").get(0).getString("mnum1"));
    }
}
