/*
 * Tests the list forms for integration base data and source models. The batch add dialog offers
 * assist types and saves the chosen rows. The source model lists refuse to modify or delete models
 * that schemes reference, and need a selected row for modify and delete. They also open and save a
 * model for modify.
 */
package kd.fi.bcm.formplugin.intergration.scheme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SourceModelAndBasedataListsTest {

    @Test
    void batchAddOffersOnlyMissingAssistTypesAndSavesTheChosen() {
        // newbatch opens bcm_isbaseentlist_batch, whose lines appear in shown() prefixed with that
        // form id.
        Launcher l = Launcher.open("bcm_isbaseentlist_list", Collections.singletonMap("scheme", 300044L)).item("toolbarap", "newbatch");
        // Row 0 is supplier type 0002 with entity form 300162; that form id later identifies the
        // saved row.
        assertTrue(l.shown().contains("[bcm_isbaseentlist_batch] entry: entryentity[0] = {number=0002, name=供应商, "
                + "scheme=IS03 NG 总账方案 (300044), entitynumber=bd_supplier, entityform=bd_supplier 供应商 (300162)}"), l.shown().toString());
        l.item("toolbarap", "ensure");
        assertTrue(l.messages().contains("error: 没有选择基础资料，请选择基础资料后重试。"), l.shown().toString());
        l.play("rows:entryentity:0", "item:toolbarap:ensure");
        assertTrue(l.messages().contains("success: 保存成功。"), l.shown().toString());
        assertTrue(QueryServiceHelper.exists("bcm_isbaseentlist", new QFilter[]{new QFilter("scheme", "=", 300044L),
                new QFilter("number", "=", "0002"), new QFilter("entityform", "=", 300162L)}));
    }

    @Test
    void sourceModelsUsedBySchemesCannotBeChangedOrDeleted() {
        // Row 0 of this list is referenced by a scheme, so modify shows the scheme names and the
        // operation is cancelled.
        Launcher l = Launcher.open("bcm_isngmodellist", Collections.singletonMap("modelId", 1L)).play("rows:billlistap:0", "op:modify");
        assertTrue(l.shown().contains("message: 当前源体系已被以下集成方案引用，不可修改：总账取数方案;。"), l.shown().toString());
        assertTrue(l.shown().contains("op: modify cancelled"), l.shown().toString());

        // Deleting row 0 is refused and id 300191 is still stored; row 1 is then deleted and id
        // 300192 is gone.
        l = Launcher.open("di_isngmodellist", null).play("rows:billlistap:0", "item:toolbarap:btn_delete");
        assertTrue(l.messages().contains("message: 您选择的源体系已经被以下集成方案引用，不可删除:轻集成方案;。"), l.shown().toString());
        assertTrue(QueryServiceHelper.exists("di_isngmodel", new QFilter[]{new QFilter("id", "=", 300191L)}));
        l.play("rows:billlistap:1", "item:toolbarap:btn_delete");
        // Only the last message is checked, because the earlier refusal is still in the list.
        assertEquals("success: 删除成功。", l.messages().get(l.messages().size() - 1));
        assertFalse(QueryServiceHelper.exists("di_isngmodel", new QFilter[]{new QFilter("id", "=", 300192L)}));
    }

    /** modify and delete work on the selected rows: with none selected the list refuses them before the plug-ins run */
    @Test
    void modifyAndDeleteWithNoRowSelectedAreRefused() {
        Launcher l = Launcher.open("bcm_isngmodellist", Collections.singletonMap("modelId", 1L)).play("op:modify", "op:delete");
        assertEquals(Arrays.asList("tip: 请选择要执行的数据。", "tip: 请选择要执行的数据。"), l.messages());
        assertFalse(l.shown().stream().anyMatch(s -> s.startsWith("op: ") || s.startsWith("open: ")), l.shown().toString());
    }

    /** modify on the list opens the source model's bill on the selected row */
    @Test
    void modifyOpensTheSelectedSourceModel() {
        Launcher l = Launcher.open("di_isngmodellist", null).play("rows:billlistap:1", "op:modify");
        // Row 1 opens the model with number DNG02 in the di_isngmodel form.
        assertTrue(l.shown().contains("[di_isngmodel] field: number = DNG02"), l.shown().toString());
    }

    /** a source model opened for modify saves the user's change */
    @Test
    void modifiedSourceModelIsSaved() {
        Launcher l = Launcher.open("di_isngmodellist", null).play("rows:billlistap:1", "op:modify", "set:name=源体系二", "op:save");
        assertTrue(l.messages().contains("success: 保存成功。"), l.shown().toString());
        // The change is checked by id 300192, the model shown in row 1.
        assertEquals("源体系二", QueryServiceHelper.queryOne("di_isngmodel", "name", new QFilter[]{new QFilter("id", "=", 300192L)}).getString("name"));
    }
}
