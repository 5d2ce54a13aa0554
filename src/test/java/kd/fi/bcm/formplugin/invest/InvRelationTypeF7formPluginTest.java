/*
 * Opens the relation-type F7 picker for model 1 and checks which list tabs it offers and how many
 * types each tab lists, with and without the change-type flag.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class InvRelationTypeF7formPluginTest {

    @Test
    void changeTypeTabListsOnlyEnabledDynamicTypes() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        // This flag makes the change-type tab available alongside the static tab.
        params.put("isShowChangeType", true);
        Launcher l = Launcher.open("bcm_invrelatypef7", params);
        // static tab first: enabled relation types only (MultiRelaType is disabled)
        assertTrue(l.shown().contains("list: billlistap 2 rows"));
        // Switching tabs records the chosen category in the page cache and reloads the list with
        // only the enabled dynamic types.
        l.play("listbox:listboxap:change_type_tab");
        assertEquals("change_type", l.view().getPageCache().get("categorized"));
        assertTrue(l.shown().contains("list: billlistap 1 rows"));
    }

    @Test
    void withoutRelaProcessOnlyStaticTab() {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        // A process other than the relation one leaves the list box with only the static tab.
        params.put("process", "IRpt");
        Launcher l = Launcher.open("bcm_invrelatypef7", params);
        assertTrue(l.shown().contains("items: listboxap [relation_tab=静态股比]"));
    }
}
