/*
 * Tests assigning integration scheme 300041 to organization 1004 on the assignment page and
 * removing the assignment again. openWithOrgRow adds one organization row and selects it.
 * assignments counts the stored rows for that scheme and organization. freshData resets the
 * database before each test, so the counts start from the demo data.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class ISSchemeAssignPluginTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    private static Launcher openWithOrgRow() {
        Map<String, Object> params = new HashMap<>();
        // The model id goes in as the string "1" here, not a Long.
        params.put("KEY_MODEL_ID", "1");
        params.put("templatecatalog.type", "1");
        // Fills the new row with organization C02 (id 1004), range 10, a single-space parent and
        // apply type 1, then selects row 0.
        return Launcher.open("bcm_isschemeassign", params).play("newrow:dentity", "set:dentity.entity[0]=C02",
                "set:dentity.oid[0]=1004", "set:dentity.rangevalue[0]=10", "set:dentity.pid[0]= ", "set:dentity.applytype[0]=1",
                "rows:dentity:0");
    }

    private static int assignments() {
        return QueryServiceHelper.query("bcm_isschemeassignentity", "id",
                new QFilter[]{new QFilter("scheme", "=", 300041L), new QFilter("entity", "=", 1004L)}).size();
    }

    @Test
    void checkedSchemeIsAssignedOnceToTheSelectedOrgAndUnassigned() {
        // Distributing before any scheme is checked in the tree only shows a tip.
        Launcher l = openWithOrgRow().item("toolbarap", "btn_distribute");
        assertTrue(l.messages().contains("tip: 请选择要分配的方案。"), l.shown().toString());
        l.play("check:temcatalogtree:300041", "item:toolbarap:btn_distribute");
        assertTrue(l.messages().contains("success: 分配成功。"), l.shown().toString());
        assertEquals(1, assignments());

        // A second page with the same row and scheme only warns, and the count stays 1, so the
        // existing assignment is not duplicated.
        l = openWithOrgRow().play("check:temcatalogtree:300041", "item:toolbarap:btn_distribute");
        assertTrue(l.messages().contains("tip: 同一个方案不建议分配到同一个组织的多个范围上。"), l.shown().toString());
        assertEquals(1, assignments());

        // Unassign acts on the selected list row and deletes only after the confirmation is
        // answered yes.
        l.play("rows:billlistap:0", "click:btn_unassign", "confirm:yes");
        assertTrue(l.messages().contains("success: 反分配成功。"), l.shown().toString());
        assertEquals(0, assignments());
    }

    @Test
    void orgPickedWithItsRangeIsAssignedWithThatRange() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("templatecatalog.type", "1");
        // Picks organization 1004 through the member dialog with range 20, instead of editing a
        // row; that range is what gets stored.
        Launcher l = Launcher.open("bcm_isschemeassign", params).play("click:btn_selectorg", "set:memrangdecombo=20",
                "tree:membertreeap:1004", "click:addoneb", "click:btnok", "check:temcatalogtree:300041", "item:toolbarap:btn_distribute");
        assertTrue(l.messages().contains("success: 分配成功。"), l.shown().toString());
        assertEquals("20", QueryServiceHelper.queryOne("bcm_isschemeassignentity", "range",
                new QFilter[]{new QFilter("scheme", "=", 300041L), new QFilter("entity", "=", 1004L)}).getString("range"));
    }
}
