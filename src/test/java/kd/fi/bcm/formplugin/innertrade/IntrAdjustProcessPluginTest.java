/*
 * Opens the adjustment process picker for model 1 and checks the result of confirming: the ids of
 * the processes left checked, or an error message when none is checked.
 */
package kd.fi.bcm.formplugin.innertrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.mvc.form.FormView;

class IntrAdjustProcessPluginTest {

    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("KEY_MODEL_ID", 1L);
        return Launcher.open("bcm_intradjustprocess", params);
    }

    @Test
    void returnsIdsOfCheckedProcessesWithEjeExpandedToItsChildren() {
        Launcher l = open();
        FormView view = l.view();
        // EJE1 starts checked, so clearing EJE2 alone still leaves EJE1 in the result.
        assertEquals(Boolean.TRUE, view.getModel().getValue("EJE1"));
        l.play("set:EJE2=false", "click:btnok");
        // The returned data is compared as a whole list, so both the ids and their order must
        // match.
        assertEquals(Arrays.asList(700101L, 700103L, 700105L, 700106L), view.getReturnData());
    }

    @Test
    void noProcessCheckedIsRefused() {
        Launcher l = open().play("set:CCADJ=false", "set:EJE1=false", "set:EJE2=false", "set:ADJ=false", "set:CADJ=false", "click:btnok");
        assertTrue(l.messages().contains("error: 分录过程不能为空。"));
    }
}
