/*
 * Drives the bcm_selectflowstep page with a stage action and checks what confirming does. Action 1
 * with options set returns those options. Action 2 with no flow step chosen is stopped by a tip.
 */
package kd.fi.bcm.formplugin.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class FlowStepSelectFormPluginTest {

    /**
     * Every test opens the page for model 1 with the stage hidden, so only stageaction differs
     * between tests.
     */
    private static Launcher open(String action) {
        Map<String, Object> p = new HashMap<>();
        p.put("stageaction", action);
        p.put("modelId", 1L);
        p.put("isShowStage", false);
        return Launcher.open("bcm_selectflowstep", p);
    }

    @Test
    void commitReturnsTheChosenOptions() {
        // ecpccommit set to 0 is expected to come back as forcecommit=false in the returned text,
        // next to stageoptype 1 and includeson 1.
        Launcher l = open("1").play("set:includeson=1", "set:ecpccommit=0", "click:btn_ok");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("returned: ") && s.contains("stageoptype=1")
                && s.contains("includeson=1") && s.contains("forcecommit=false")), l.shown().toString());
    }

    @Test
    void approvalNeedsAFlowStep() {
        Launcher l = open("2").click("btn_ok");
        assertEquals("tip: 请选择审批环节。", l.messages().get(0));
    }
}
