/*
 * Opens the report parameter config page as a child of bcm_paramsetting, bound to 300103 and model
 * 1. It checks saving into bcm_configsetting, the range rule for custom property organisations,
 * and adding and deleting organisation rows.
 */
package kd.fi.bcm.formplugin.intergration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class RptParamConfigPluginTest {

    private static Launcher open() {
        // Shown lines from this child carry the [bcm_rptparamconfig] prefix that the assertions
        // match.
        return Launcher.openChild("bcm_paramsetting", "bcm_rptparamconfig", 300103L, Collections.singletonMap("KEY_MODEL_ID", 1L));
    }

    @Test
    void savingWritesCm018ConfigAndTellsTheParent() {
        Launcher l = open();
        assertTrue(l.shown().contains("[bcm_rptparamconfig] field: checkreport = true"), l.shown().toString());
        // Clearing checkreport and choosing process selection 1 is saved to config row 300101:
        // config becomes 0, and json holds only processselection.
        l.play("set:checkreport=false", "set:processselection=1", "click:btnsave");
        assertTrue(l.shown().contains("success: 保存成功"), l.shown().toString());
        DynamicObject cm018 = QueryServiceHelper.queryOne("bcm_configsetting", "config,json",
                new QFilter[]{new QFilter("id", "=", 300101L)});
        assertEquals("0", cm018.getString("config"));
        assertEquals("{\"processselection\":\"1\"}", cm018.getString("json"));
    }

    @Test
    void customPropertyOrgRefusesAllLeafRanges() {
        // Row 0 gets property P1 and range value 110. Saving then refuses the row, naming it as
        // row 1 with its organisation C01.
        Launcher l = open().play("set:dentity.pid[0]=P1", "set:dentity.rangevalue[0]=110");
        // The refusal comes as a thrown KDBizException, not a message, so it is caught around the
        // click.
        KDBizException e = assertThrows(KDBizException.class, () -> l.click("btnsave"));
        assertEquals("第1行，组织“C01”为自定义属性，不能选择“所有_仅明细成员”或“所有_仅非明细成员”范围。", e.getMessage());
    }

    @Test
    void orgPickerAddsARowAndDeleteRowRemovesOne() {
        // Adding a row opens an organisation tree. Expanding node 0, picking 1004, adding it and
        // confirming fills row 1 with C02 at range 10.
        Launcher l = open().play("click:addrow", "expand:membertreeap:0", "tree:membertreeap:1004", "click:addoneb", "click:btnok");
        assertTrue(l.shown().contains("[bcm_rptparamconfig] entry: dentity[1] = {entity=子公司二, rangevalue=10, oid=1004, num=C02}"), l.shown().toString());
        l.play("rows:dentity:0", "click:deleterow");
        // C01 (row 0) removed: C02 moves up
        assertTrue(l.shown().contains("[bcm_rptparamconfig] entry: dentity[0] = {entity=子公司二, rangevalue=10, oid=1004, num=C02}")
                && l.shown().contains("[bcm_rptparamconfig] entry: dentity[1] deleted"), l.shown().toString());
    }
}
