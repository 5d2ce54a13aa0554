/*
 * Opens the member sync page of model 1, checks the differences it lists between relational
 * members and cube CM01, then syncs one row and reads the cube back.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

class DimMemberSycnPluginTest {

    @Test
    void searchListsDifferencesAndSyncCreatesMembersInCube() {
        StandInDatabase.start();
        StandInDatabase.reset();
        Launcher l = Launcher.open("bcm_dimmembersync", Collections.singletonMap("KEY_MODEL_ID", 1L));
        // Row 0 is C02, present on the relational side with no cube number, and row 1 is C99,
        // present in the cube alone; both are unsynced.
        assertTrue(l.shown().contains("entry: entryentity[0] = {dimensionname=组织, dimensionnum=Entity, sycnresult=未同步, relationmembernum=C02, relationmembername=子公司二}"), l.shown().toString());
        assertTrue(l.shown().contains("entry: entryentity[1] = {dimensionname=组织, dimensionnum=Entity, sycnresult=未同步, olapmembernum=C99}"), l.shown().toString());

        // Syncing row 0 adds C02 to the cube's Entity dimension, which the returned map gives as
        // C02 to G01.
        l.play("rows:entryentity:0", "item:toolbarap:bar_sycn");
        Map<String, String> entities = OlapServiceHelper.queryDimensionMembers("CM01", "Entity");
        assertEquals("G01", entities.get("C02"));
        // The synced C02 row no longer appears in the grid.
        assertFalse(l.view().getModel().getEntryEntity("entryentity").stream().anyMatch(r -> "C02".equals(r.getString("relationmembernum"))));
    }
}
