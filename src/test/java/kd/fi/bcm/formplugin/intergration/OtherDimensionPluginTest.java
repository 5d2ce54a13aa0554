/*
 * Opens the other-dimension form with "isfloat" set to "1", clears its source field, and checks
 * that the entry grid "entryentity" is left with no rows.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class OtherDimensionPluginTest {

    @Test
    void clearingTheSourceLeavesAnEmptyGrid() {
        Map<String, Object> params = new HashMap<>();
        params.put("isfloat", "1");
        Launcher l = Launcher.open("bcm_other_dimension", params).play("set:source=null");
        assertEquals(0, l.view().getModel().getEntryRowCount("entryentity"));
    }
}
