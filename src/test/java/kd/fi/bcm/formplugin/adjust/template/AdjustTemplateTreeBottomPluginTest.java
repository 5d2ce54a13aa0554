package kd.fi.bcm.formplugin.adjust.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class AdjustTemplateTreeBottomPluginTest {

    @Test
    void remembersTheClickedTemplateAndOrgAcrossATreeRebuild() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("bussinessType", "ADJUSTSELFLEVEL");
        params.put("selectOrgId", "1002");
        params.put("scenarioId", "5002");
        params.put("yearId", "3003");
        params.put("perioId", "4011");
        params.put("cslscheme", "14001");
        // the adjustment list (the parent) is under the licence check: it is opened behind the check
        Launcher l = Launcher.openBehindCheck("bcm_rptadjustentry_offset", "bcm_adjusttree_bottom", params);
        assertTrue(l.shown().contains("tree: treeview_entity + 演示集团 (1002) children 2"));

        // Switching showorgtype comes last, so the org tree is rebuilt after both the template
        // click and the org click. The asserts below see only what survives that rebuild.
        l.play("tree:treeview_template:550201", "tab:tabap:myorg_tree", "tree:treeview_entity:1004", "set:showorgtype=2");
        // The template click is kept in the page cache as a string id, not read back from the
        // tree.
        assertEquals("550201", l.view().getPageCache().get("templateselectedNodeId"));
        // the org tree is rebuilt with numbers shown and the last clicked org focused again
        assertTrue(l.shown().contains("focus: treeview_entity = C02   子公司二 (1004)"), l.shown().toString());
    }
}
