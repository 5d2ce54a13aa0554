/*
 * Drives the reference-mapping form for model 1 and reference id 300041 under two reference types.
 * Type "2" walks from the integration list through a scheme to its dimension mapping and checks
 * the map returned to the caller. Type "1" lists public mappings: the tests check that confirming
 * needs a checked row, that the list has three rows, and that clearing the source empties the
 * grid.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;

class ReferenceMappingPluginTest {

    /**
     * Only refType changes between tests, so each test looks at the same reference 300041 under a
     * different type.
     */
    private static Map<String, Object> params(String refType) {
        Map<String, Object> params = new HashMap<>();
        params.put("model", 1L);
        params.put("reftype", refType);
        params.put("refid", "300041");
        return params;
    }

    @Test
    void schemeChosenInIntegrationListReturnsItsDimensionMapping() {
        // Picks catalog 300002 and the first scheme row and confirms, then picks the second
        // mapping row and confirms again. The second confirm returns a map whose refdetailid is
        // 300082.
        Launcher l = Launcher.open("bcm_reference_mapping", params("2")).play("click:integration",
                "tree:templatecatalog:300002", "rows:billlistap:0", "click:btn_ok", "rows:entryentity:1", "click:btn_ok");
        assertTrue(l.shown().contains("  300041 {number=IS01, name=总账取数方案, model.number=CM01, model.name=演示合并体系, "
                + "templatecatalog.number=GL, templatecatalog.name=总账取数}"), l.shown().toString());
        assertTrue(l.shown().contains("returned: {refdetailid=300082, refType=2, refdesc=集成方案：IS01 组织->组织, refid=300041}"),
                l.shown().toString());
    }

    @Test
    void publicMappingNeedsASelectedRow() {
        // Clicking OK with no row checked shows a tip and returns nothing; once row 0 is checked,
        // the same click returns that mapping.
        Launcher l = Launcher.open("bcm_reference_mapping", params("1")).click("btn_ok");
        assertTrue(l.messages().contains("tip: 请勾选一个方案再操作。"), l.shown().toString());
        l.play("rows:entryentity:0", "click:btn_ok");
        assertTrue(l.shown().contains("returned: {refType=1, refdesc=公共映射：组织->体系, refid=300222}"), l.shown().toString());
    }

    @Test
    void publicMappingsAreListedOnce() {
        Launcher l = Launcher.open("bcm_reference_mapping", params("1"));
        // Expects exactly three entry rows, so a public mapping listed twice would fail this
        // check.
        assertEquals(3, l.view().getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void clearingTheSourceLeavesAnEmptyGrid() {
        Launcher l = Launcher.open("bcm_reference_mapping", params("1")).play("set:refsource=null");
        assertEquals(0, l.view().getModel().getEntryRowCount("entryentity"));
    }
}
