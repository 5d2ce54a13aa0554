/*
 * Drives the data-lock forms of model 1 through Launcher step scripts and checks the messages they
 * show and the rows or OLAP lock scopes they leave. Each test first calls start and then reset, so
 * every test begins from the same seeded data. Tests that need more data, such as a second plan,
 * insert it themselves. The tests cover saving and deleting stages, saving and submitting a plan's
 * stage settings, switching plans with pending edits, archive and redo against cube CM01, the
 * relational-versus-cube comparison with its sync, and editing a plan from the settings page.
 */
package kd.fi.bcm.formplugin.dimension.datalock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.BCMConstant;

class DataLockJobsTest {

    /**
     * Immutable page parameters naming model 1, shared by every form opened in this class.
     */
    private static final Map<String, Object> MODEL = Collections.singletonMap("KEY_MODEL_ID", 1L);

    @BeforeEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    @Test
    void sceneStageSaveRefusesDuplicateNumberAndSavesNewStage() {
        // The number is written stg1 while the list test's tip names STG1, so the test expects the
        // duplicate check to ignore letter case.
        Launcher dup = Launcher.open("bcm_datalockscene", MODEL)
                .play("set:number=stg1", "set:name=重复", "set:scenario=5002", "set:stage=5", "op:save");
        assertTrue(dup.messages().contains("tip: 编码不能重复。"), dup.shown().toString());

        // A fresh number STG9 must save, and the query finds it by number and by stage 9 together.
        Launcher.open("bcm_datalockscene", MODEL).play("set:number=STG9", "set:name=九阶段", "set:scenario=5002", "set:stage=9", "op:save");
        assertTrue(QueryServiceHelper.exists("bcm_datalockscene", new QFilter("number", "=", "STG9").and("stage", "=", 9).toArray()));
    }

    @Test
    void stageListDeletesOnlyUnusedStages() {
        // Row 0 is stage STG1, which a lock setting refers to, so its delete is refused with a tip
        // naming it.
        Launcher l = Launcher.open("bcm_datalockscenelist", MODEL).play("rows:billlistap:0", "item:toolbarap:delete");
        assertTrue(l.messages().contains("tip: 情景启用阶段STG1已被分段设置引用，不能删除。"), l.shown().toString());
        // Row 2 is not referred to; after the confirm, 2 stages remain, so with STG1 kept the list
        // held 3 stages before the delete.
        l.play("rows:billlistap:2", "item:toolbarap:delete", "confirm:yes");
        assertEquals(2, QueryServiceHelper.query("bcm_datalockscene", "id", new QFilter[0]).size());
    }

    @Test
    void settingSaveAndSubmitWriteStages() {
        // Chooses scenario 5002, selects plan node 600101, sets tree row 3 to edit stage 600001,
        // then saves before submitting.
        Launcher l = Launcher.open("bcm_datalocksetting", MODEL)
                .play("set:scenario=5002", "tree:treeviewap:600101", "set:treeentryentity.editstage[3]=600001",
                        "item:toolbarap:baritemsave", "item:toolbarap:baritemsubmit");
        assertTrue(l.messages().contains("success: 提交成功。"), l.shown().toString());
        // Member 1122 must carry 600001 as both edit and submit stage, so submitting is expected
        // to copy the edit stage across.
        assertTrue(QueryServiceHelper.exists("bcm_datalocksettingentity", new QFilter("number", "=", "1122")
                .and("editstage", "=", 600001L).and("submitstage", "=", 600001L).toArray()));
    }

    @Test
    void editsSavedOnSwitchingPlanStayWithTheOldPlan() {
        // Adds plan LP02 (id 600102) in the same model and scenario, giving the tree a second plan
        // node to switch to.
        DB.execute(BCMConstant.DBROUTE, "INSERT INTO t_bcm_datalockplan (fid, fmodelid, fnumber, fname, fscenarioid, fdimensionid, fdseq, fcreatorid)"
                + " VALUES (600102, 1, 'LP02', '锁定方案二', 5002, 12, 2, 2)");
        // The stage edit on plan 600101 is still pending when node 600102 is clicked; the yes
        // answer to the confirm is what saves it.
        Launcher.open("bcm_datalocksetting", MODEL).play("set:scenario=5002", "tree:treeviewap:600101",
                "set:treeentryentity.editstage[3]=600001", "tree:treeviewap:600102", "confirm:yes");
        // The saved row must belong to the plan that was left, and nothing may be written under
        // the plan switched to.
        assertTrue(QueryServiceHelper.exists("bcm_datalocksettingentity", new QFilter("number", "=", "1122").and("plan", "=", 600101L).toArray()));
        assertFalse(QueryServiceHelper.exists("bcm_datalocksettingentity", new QFilter("plan", "=", 600102L).toArray()));
    }

    @Test
    void archiveAndCompareKeepOlapLockScopesInStep() {
        Map<String, Object> params = new HashMap<>(MODEL);
        // Archives scenario 5002, year 3002 and period 4011; the archive shows as filed and adds
        // lock scope ARCH_MRpt_FY2025_M_M01 to cube CM01.
        Launcher backup = Launcher.open("bcm_datalockbackup", params)
                .play("set:scenario=5002", "set:year=3002", "set:period=4011", "item:toolbarap:backup");
        assertTrue(backup.shown().contains("field: backupstatus = 已归档"), backup.shown().toString());
        assertTrue(OlapServiceHelper.queryLockScope("CM01").contains("ARCH_MRpt_FY2025_M_M01"));
        // Redoing the archive leaves CM01 with no lock scope, returned as the text [].
        backup.play("item:toolbarap:redobackup");
        assertEquals("[]", OlapServiceHelper.queryLockScope("CM01"));

        Launcher compare = Launcher.open("bcm_datalockcompare", params).play("item:toolbarap:btn_compare");
        // LS01 is listed as present in the relational database alone (只存在关系库).
        assertTrue(compare.shown().stream().anyMatch(s -> s.contains("scopename=LS01, dbdiff=只存在关系库")), compare.shown().toString());
        // Syncing the selected row writes LS01 to the cube with member C01 and removes the row
        // from the grid.
        compare.play("rows:entryentity:0", "item:toolbarap:btn_sycn", "confirm:yes");
        assertTrue(OlapServiceHelper.queryLockScopeDetail("CM01", "LS01").contains("\"C01\""));
        assertTrue(compare.shown().contains("entry: entryentity[0] deleted"), compare.shown().toString());
    }

    @Test
    void planEditedFromTheSettingPageKeepsItsPeriods() {
        // Opens plan LP01 from the settings page; shown lines of the opened plan form are prefixed
        // with its form key.
        Launcher l = Launcher.open("bcm_datalocksetting", MODEL).play("set:scenario=5002", "tree:treeviewap:600101", "click:btnedit");
        assertTrue(l.shown().contains("[bcm_datalockplan] field: number = LP01"), l.shown().toString());
        // Sets the first period of the first plan entry to 4011, confirms, and reads it back from
        // plan 600101 as the fbasedataid id in its periods collection.
        l.play("set:entryentity.periods[0]=4011", "click:btn_confirm");
        assertEquals(4011L, kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(600101L, "bcm_datalockplanentity")
                .getDynamicObjectCollection("entryentity").get(0).getDynamicObjectCollection("periods").get(0).getLong("fbasedataid.id"));
    }
}
