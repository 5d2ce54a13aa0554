/*
 * Plays enable, delete and disable on the mapping scheme list for model 1, then checks the tips
 * and the stored status.
 */
package kd.fi.bcm.formplugin.dimension;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class SetMappingListPluginTest {

    @Test
    void oneEnabledSchemePerModelAndOnlyDisabledSchemesAreDeleted() {
        StandInDatabase.start();
        StandInDatabase.reset();
        Launcher l = Launcher.open("bcm_bdmappinglist", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("rows:billlistap:1", "item:toolbarap:bar_enable", "rows:billlistap:0", "op:delete");
        assertTrue(l.messages().contains("tip: 该体系存在已启用的方案。"), l.shown().toString());
        assertTrue(l.messages().contains("tip: 请先设置为禁用状态，再执行删除操作。"), l.shown().toString());

        // Disabling row 0 must store status 0 on scheme 600801.
        l.play("rows:billlistap:0", "item:toolbarap:bar_disable");
        assertEquals("0", QueryServiceHelper.queryOne("bcm_bdmapping", "status", new QFilter("id", "=", 600801L).toArray()).getString("status"));
    }
}
