/*
 * Drives the dimension mapping page of model 1 through creating, saving, enabling and mark code
 * checks. A new tree row gets a mark code and its own dimension. The other dimension is then
 * picked in a child page by choosing a source and a row. Saving writes a bcm_dimensionmapnew row
 * that stays disabled until enable runs on the selected row.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DimensionMappingPluginNewTest {

    private static Launcher open() {
        return Launcher.open("bcm_dimensionmapping", Collections.singletonMap("modelId", 1L));
    }

    @Test
    void newMappingPickedInChildIsSavedDisabledThenEnabled() {
        // The row must be focused before otherdim opens the child, and the child's source and row
        // are set before btn_ok returns the pick.
        Launcher l = open().play("newrow:treeentryentity", "set:treeentryentity.markcode[1]=T1",
                "set:treeentryentity.owndim[1]=12", "row:treeentryentity:1", "click:otherdim", "set:source=1",
                "row:entryentity:1", "click:btn_ok", "item:toolbarap:btn_save");
        assertTrue(l.messages().contains("success: 保存成功。"), l.shown().toString());
        DynamicObject row = QueryServiceHelper.queryOne("bcm_dimensionmapnew", "id,isfloat,dimensionmap,isenable",
                new QFilter[]{new QFilter("markcode", "=", "T1")});
        // The pick is stored as isfloat 1 with dimensionmap 300072, and a freshly saved mapping
        // has isenable 0.
        assertEquals("1", row.getString("isfloat"));
        assertEquals(300072L, row.getLong("dimensionmap"));
        assertEquals("0", row.getString("isenable"));

        l.play("rows:treeentryentity:1", "item:toolbarap:btn_enable");
        assertTrue(l.messages().contains("success: 启用成功。"), l.shown().toString());
        assertEquals("1", QueryServiceHelper.queryOne("bcm_dimensionmapnew", "isenable",
                new QFilter[]{new QFilter("id", "=", row.getLong("id"))}).getString("isenable"));
    }

    @Test
    void markCodeMustBeUniqueAndWellFormed() {
        // A new row reusing the mark code S1 is refused on save as a duplicate.
        Launcher l = open().play("newrow:treeentryentity", "set:treeentryentity.markcode[1]=S1", "item:toolbarap:btn_save");
        assertTrue(l.messages().contains("tip: 标识码不能重复，请重新输入。"), l.shown().toString());
        // A code starting with an underscore is refused by the format rule; only the start of the
        // tip is matched.
        l = open().play("newrow:treeentryentity", "set:treeentryentity.markcode[1]=_X", "item:toolbarap:btn_save");
        assertTrue(l.messages().stream().anyMatch(m -> m.startsWith("tip: 标识码不可包含")), l.shown().toString());
    }

    @Test
    void enableWithoutSelectionAsksForRows() {
        // Enabling with no row selected only shows a tip.
        assertTrue(open().item("toolbarap", "btn_enable").messages().contains("tip: 请选择具体行。"));
    }

    /** a common dimension of the general ledger is picked as the other dimension */
    @Test
    void commonDimensionPickedFromTheGeneralLedger() {
        // With isfloat set to 2, the row picked in the child fills otherdim with a common
        // dimension.
        Launcher l = open().play("newrow:treeentryentity", "set:treeentryentity.isfloat[1]=2", "row:treeentryentity:1", "click:otherdim",
                "row:entryentity:1", "click:btn_ok");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("entry: treeentryentity[1] = {isfloat=2, otherdim=公共维度：部门")), l.shown().toString());
    }
}
