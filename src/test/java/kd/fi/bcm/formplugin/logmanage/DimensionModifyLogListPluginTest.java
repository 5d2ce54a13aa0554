/*
 * Runs schedule plan 800200 by hand as a task, then expects the dimension-modify log of model 1 to
 * list one row that mentions CUS01. The database is reset after each test, so the log row written
 * here does not carry over.
 */
package kd.fi.bcm.formplugin.logmanage;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

class DimensionModifyLogListPluginTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    @Test
    void baseDataImportIsLoggedForTheModel() {
        Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:800200&executeByHand=true");
        Launcher l = Launcher.open("bcm_dimensionmodifylog", Collections.singletonMap("KEY_MODEL_ID", 1L));
        assertTrue(l.shown().contains("list: billlistap 1 rows") && l.shown().stream().anyMatch(s -> s.contains("CUS01")), l.shown().toString());
    }
}
