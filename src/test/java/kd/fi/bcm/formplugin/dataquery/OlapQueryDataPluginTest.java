/*
 * Checks the OLAP side of the query page, reusing SqlQueryPluginTest.open() to get a page whose
 * login check already returned ok. The tests inspect the forms opened by the query button and the
 * information text area after a function runs. They also check that the page closes when the login
 * check returns fail, and that the year condition is filled from the multi-member picker.
 */
package kd.fi.bcm.formplugin.dataquery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class OlapQueryDataPluginTest {

    @Test
    void queryOpensTheOlapResultTabWithTheModelAndMeasure() {
        // opened() lists forms in order: the login check comes first, then the OLAP result tab,
        // which carries model CM01 and measure FMONEY as custom params.
        Launcher l = SqlQueryPluginTest.open().item("toolbarap", "btn_query");
        assertEquals("bcm_query_checklogin", l.opened().get(0).getFormId());
        assertEquals("bcm_query_result", l.opened().get(1).getFormId());
        assertEquals("CM01", l.opened().get(1).getCustomParam("model"));
        assertEquals("FMONEY", l.opened().get(1).getCustomParam("measures"));
    }

    @Test
    void lockScopeNamesAreShownAndAFailedLoginClosesThePage() {
        // Running the lock-rule-names function writes a bracketed list into the information text
        // area.
        Launcher l = SqlQueryPluginTest.open().set("function", "getCubeDataLockRuleNames").click("excute");
        assertTrue(String.valueOf(l.root().getModel().getValue("infomationtextarea")).startsWith("["));
        Map<String, Object> params = new HashMap<>();
        params.put("model_id", 1L);
        // A fresh page whose login check returns status fail must close itself.
        l = Launcher.open("bcm_query_mainpage", params).returnData(Collections.singletonMap("status", "fail"));
        assertTrue(l.shown().contains("close: bcm_query_mainpage"), String.join("\n", l.shown()));
    }

    @Test
    void yearPickerFillsTheYearCondition() {
        // The year is picked through the picker: open it from mutilyear, select node 3002, add it
        // and confirm. The field then holds the picked year's display text.
        Launcher l = SqlQueryPluginTest.open().play("click:mutilyear", "tree:membertreeap:3002", "click:addoneb", "click:btnok");
        assertEquals("2025年的本身", l.root().getModel().getValue("mutilyear"), String.join("\n", l.shown()));
    }
}
