/*
 * Drives the merge-progress form through the launcher. It checks that running merges are listed
 * and that the success filter adds a second row. It also checks that stopping a selected row after
 * confirmation writes status "4" to progress entity 800272.
 */
package kd.fi.bcm.formplugin.mergecontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.QueryServiceHelper;

class MergeProgressPluginTest {

    /**
     * Data is reset both before and after each test, so a stopped status cannot carry into later
     * tests.
     */
    @BeforeEach
    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    @Test
    void runningMergesShowAndCanBeStopped() {
        Launcher l = Launcher.open("bcm_mergeprogress", Collections.singletonMap("KEY_MODEL_ID", 1L));
        assertTrue(l.shown().contains("list: billlistap 1 rows"));
        l.play("set:showsuccess=true");
        assertTrue(l.shown().contains("list: billlistap 2 rows"));
        l.play("rows:billlistap:1", "click:progstop", "confirm:yes");
        assertEquals("4", QueryServiceHelper.queryOne("bcm_mergeprogressentity", "fstatus",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("id", "=", 800272L)}).getString("fstatus"));
    }
}
