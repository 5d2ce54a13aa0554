/*
 * Opens the activity template picker in model 1, editable or read-only through the readonly
 * parameter. In editable mode a picked catalog node comes back on ok with its number, id and
 * cycle-table flag; in read-only mode ok is hidden and the tree and search are locked.
 */
package kd.fi.bcm.formplugin.taskmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class TaskTemplateActTplF7PluginTest {

    private static Launcher open(boolean readonly) {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("readonly", readonly);
        return Launcher.open("bcm_tasktpl_acttplf7", params);
    }

    @Test
    void pickedCycleTableIsReturnedWithItsSource() {
        // The cycle-table flag is set before the tree node 100302 is picked, and the returned row
        // carries it.
        Launcher l = open(false).set("iscycletable", true).play("tree:temcatalogtree:100302").click("btnok");
        assertTrue(l.shown().contains("returned: [{number=CT01, iscycletable=true, id=100302}]"), String.join("\n", l.shown()));
    }

    @Test
    void readonlyHidesOkAndLocksTheTree() {
        Launcher l = open(true);
        assertTrue(l.shown().contains("visible: false btnok"));
        // The lock is the last thing the page shows when it opens read-only.
        assertEquals("enable: false searchap,temcatalogtree", l.shown().get(l.shown().size() - 1));
    }
}
