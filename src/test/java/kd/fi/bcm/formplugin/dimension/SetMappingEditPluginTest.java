/*
 * Edits mapping bill 640111 through Launcher on fixture data that is reset after each test. One
 * test tries to change a referenced row, then saves a permitted change and opens member mapping.
 * The other picks a member into a row from the member picker.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SetMappingEditPluginTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    @Test
    void referencedRowKeepsItsSourceAndSavedSchemeOpensMemberMapping() {
        StandInDatabase.start();
        StandInDatabase.reset();
        // The first entry row is referenced by IS63, so changing its config to 300141 is refused
        // on save.
        Launcher l = Launcher.openBill("bcm_bdmapping", 640111L, null).play("set:entryentity.config[0]=300141", "op:save");
        assertTrue(l.messages().contains("tip: 第1行被[IS63;]引用，不能修改。"), l.shown().toString());

        // Config 800251 with custom name CUS2 saves; btn_mapping then opens the public member
        // mapping form with model id 1.
        l.play("set:entryentity.config[0]=800251", "set:entryentity.cusname[0]=CUS2", "op:save", "item:toolbarap:btn_mapping");
        assertEquals("CUS2", QueryServiceHelper.queryOne("bcm_bdmapping", "entryentity.cusname",
                new QFilter("id", "=", 640111L).toArray()).getString("entryentity.cusname"));
        assertTrue(l.shown().contains("open: bcm_pubmemmapping {KEY_MODEL_ID=1}"), l.shown().toString());
    }

    @Test
    void pickedMemberLandsOnTheSelectedRow() {
        // Entry row 0 is selected before the picker opens, and the picked member DSNone must land
        // on row 0 even though row:entryentity:1 is played afterwards.
        Launcher l = Launcher.openBill("bcm_bdmapping", 640111L, null).play("rows:entryentity:0", "click:member", "row:entryentity:1", "click:btnok");
        assertEquals("DSNone", l.root().getModel().getValue("member", 0));
    }
}
