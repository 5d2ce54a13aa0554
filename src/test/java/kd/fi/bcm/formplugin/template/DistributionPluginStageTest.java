/*
 * Distributes template BS01 to stages of scenario 5002 and undistributes it, checking the stage
 * rows in bcm_distributionstage by template number. The data is reset after the test because
 * distribution writes rows.
 */
package kd.fi.bcm.formplugin.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class DistributionPluginStageTest {

    private static DynamicObjectCollection distributed() {
        return QueryServiceHelper.query("bcm_distributionstage", "stage", new QFilter("templatenum", "=", "BS01").toArray());
    }

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    @Test
    void templateMovesBetweenStagesOfTheScenarioAndUndistributes() {
        // Start and then reset, so the test begins from fresh data.
        StandInDatabase.start();
        StandInDatabase.reset();
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("scenario", 5002L);
        params.put("rows", Collections.singletonList("BS01"));
        // With no stage selected, distribute only shows a tip.
        Launcher l = Launcher.open("bcm_template_stage", params).play("item:toolbarap:btn_distribute");
        assertTrue(l.messages().contains("tip: 请选择要分配的阶段。"), l.shown().toString());

        // Distributing to stage row 0 and then to row 1 leaves one row, stage 600002, so a second
        // distribution moves the template rather than adding another stage.
        l.play("rows:billlistap1:0", "item:toolbarap:btn_distribute", "rows:billlistap1:1", "item:toolbarap:btn_distribute");
        assertEquals(1, distributed().size());
        assertEquals(600002L, distributed().get(0).getLong("stage"));

        // Selects the distributed row and undistributes it once the confirm is answered yes.
        l.play("rows:billlistap:0", "click:deletedistribution", "confirm:yes");
        assertTrue(l.messages().contains("success: 反分配完成。"), l.shown().toString());
        assertEquals(0, distributed().size());
    }
}
