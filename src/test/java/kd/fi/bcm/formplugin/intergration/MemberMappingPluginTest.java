/*
 * Checks the member mapping page of model 1. A BCM member is picked through the single-member
 * child and saved with the mapping row. A missing dimension is refused, and unsaved changes are
 * caught on close.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MemberMappingPluginTest {

    private static Launcher open() {
        return Launcher.open("bcm_membermapping", Collections.singletonMap("modelId", 1L));
    }

    @Test
    void memberPickedInChildIsSavedWithTheMapping() {
        Launcher l = open().play("newrow:entryentity", "row:entryentity:1", "set:entryentity.bcmdim[1]=14", "click:bcmmember");
        // With dimension 14 on the row, bcmmember opens bcm_singlemember with the model, the
        // dimension id and the period member tree. All parameters are compared as one shown line.
        assertTrue(l.shown().contains("open: bcm_singlemember {KEY_MODEL_ID=1, dimId=14, entity=bcm_periodmembertree, f7Value=4, modelId=1}"),
                l.shown().toString());
        // The child returns period member 4012, which is saved by its number M_M02. The donothing
        // operation is what produces the save message here.
        l.play("return:obj:bcm_periodmembertree:4012", "set:entryentity.asstmember[1]=2025-02", "op:donothing");
        assertTrue(l.messages().contains("success: 保存成功。"), l.shown().toString());
        assertEquals("2025-02", QueryServiceHelper.queryOne("bcm_membermapentity", "asstmember",
                new QFilter[]{new QFilter("bcmmember", "=", "M_M02"), new QFilter("bcmdim", "=", 14L)}).getString("asstmember"));
    }

    @Test
    void memberNeedsADimensionAndUnsavedChangesAskBeforeClosing() {
        Launcher l = open().play("newrow:entryentity");
        // The new row is the last row, so its index is the row count minus one.
        int row = l.view().getModel().getEntryRowCount("entryentity") - 1;
        l.play("row:entryentity:" + row, "click:bcmmember");
        assertTrue(l.messages().contains("error: 当前行的维度不能为空。"), l.shown().toString());
        // Editing asstmember marks the page as changed, so close asks for confirmation instead of
        // closing.
        l.play("set:entryentity.asstmember[" + row + "]=X", "close");
        assertTrue(l.messages().stream().anyMatch(m -> m.startsWith("confirm[close]: 检测到您有更改内容")), l.shown().toString());
    }
}
