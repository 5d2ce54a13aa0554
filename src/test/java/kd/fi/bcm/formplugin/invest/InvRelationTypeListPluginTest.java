/*
 * Opens the relation-type list for model 1 and checks that delete disables the selected type
 * rather than removing its row, and that delete with no selection is refused.
 */
package kd.fi.bcm.formplugin.invest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class InvRelationTypeListPluginTest {

    /**
     * Delete writes a status to the data, so the data is reset after each test to keep the counts
     * of three and two rows stable.
     */
    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    @Test
    void deleteDisablesSelectedTypeInsteadOfRemovingIt() {
        Launcher l = Launcher.open("bcm_invrelatype", Collections.singletonMap("KEY_MODEL_ID", 1L));
        assertTrue(l.shown().contains("list: billlistap 3 rows"));
        // Row 0 is DT01, so its status turns to 0 and the list reloads with one row fewer while
        // the record still exists.
        l.play("rows:billlistap:0", "item:toolbarap:delete");
        assertEquals("0", QueryServiceHelper.queryOne("bcm_invrelatype", "status",
                new QFilter[]{new QFilter("number", "=", "DT01")}).getString("status"));
        assertTrue(l.shown().contains("list: billlistap 2 rows"), l.shown().toString());
    }

    @Test
    void deleteWithoutSelectionAsksForOne() {
        Launcher l = Launcher.open("bcm_invrelatype", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .item("toolbarap", "delete");
        assertTrue(l.messages().contains("error: 请选择至少一条记录。"));
    }
}
