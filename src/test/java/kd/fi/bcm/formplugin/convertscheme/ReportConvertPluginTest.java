/*
 * Drives the report conversion form through Launcher. It opens the form with a model id and four
 * member-tree ids, then checks which source and target currencies the form fills in by default. It
 * then plays a target-currency change and an OK click twice, expecting the first attempt to be
 * refused with a tip and the second to close the form.
 */
package kd.fi.bcm.formplugin.convertscheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;

class ReportConvertPluginTest {

    @Test
    void defaultsToOwnAndParentCurrencyAndRejectsTheSameOne() {
        Map<String, Object> p = new HashMap<>();
        p.put("KEY_MODEL_ID", 1L);
        p.put("bcm_entitymembertree", 1004L);
        p.put("bcm_scenemembertree", 5002L);
        p.put("bcm_fymembertree", 3002L);
        p.put("bcm_periodmembertree", 4011L);
        Launcher l = Launcher.open("bcm_reportconvert", p);
        assertEquals("USD", ((DynamicObject) l.view().getModel().getValue("sourcecurrency")).getString("number"));
        assertEquals("CNY", ((DynamicObject) l.view().getModel().getValue("targetcurrency")).getString("number"));
        // Target id 6006 must be refused: the first message has to start with "tip: ", and the
        // whole message list goes into the failure text.
        l.play("set:targetcurrency=6006", "click:btn_ok");
        assertTrue(l.messages().get(0).startsWith("tip: "), l.messages().toString());
        // With target id 6005 the OK click succeeds, and the form reports closing itself.
        l.play("set:targetcurrency=6005", "click:btn_ok");
        assertTrue(l.shown().contains("close: bcm_reportconvert"));
    }
}
