/*
 * Turns on the log switch in the debug switcher form, confirms it, and reads the setting back
 * through DebugServiceHelper. It then checks that cache clearing throws without a key and succeeds
 * with key all.
 */
package kd.fi.bcm.formplugin.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.common.log.DebugServiceHelper;

class DebugSwitcherPluginTest {

    @Test
    void confirmSavesTheSwitchesAndClearingNeedsAKey() {
        Launcher l = Launcher.open("bcm_debugswitcher", null).play("set:log_switcher=true", "item:toolbarap:confirm");
        assertTrue(DebugServiceHelper.getDebugSwitcher().isDebug_Log());
        // The lambda reuses the same open form, so the switch set above is still in place when the
        // clear button is clicked.
        assertEquals("请填写key。", assertThrows(KDBizException.class, () -> l.click("btn_redisclear")).getMessage());
        l.play("set:txt_key=all", "click:btn_redisclear");
        assertTrue(l.messages().contains("success: 清理成功"));
    }
}
