/*
 * Drives the removal list, opened as a child of the model list. Rows are staged for delete or
 * restore on the first page, btnnext moves to a second page, and btnok executes the staged rows
 * there. Afterwards the tests check model and config rows, cube existence and the t_epbs_model
 * table. They also check that a model referenced by another model is refused when staged for
 * delete.
 */
package kd.fi.bcm.formplugin.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;

/**
 * 体系删除与还原（bcm_modelremovallist）：移除的体系先标记还原或删除，再在第二页执行。
 */
class ModelRemovalListPluginTest {

    /**
     * The lookup goes by id only, so one helper serves both the model and its config-setting rows.
     */
    private static boolean exists(String entity, long id) {
        return QueryServiceHelper.exists(entity, new QFilter[]{new QFilter("id", "=", id)});
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void stagedRestoreAndDeleteAreExecuted() {
        // Row index 0 is chosen before both the delete and the restore step, and the assertions
        // show RM01 ends deleted and RM02 restored. Rows 0 and 1 of the second page are then
        // executed together.
        Launcher l = Launcher.openChild("bcm_modellist", "bcm_modelremovallist", null, new HashMap<>())
                .play("rows:billlistap:0", "click:delete", "rows:billlistap:0", "click:restore", "click:btnnext",
                        "rows:billlistap2:0,1", "click:btnok");
        assertTrue(l.shown().contains("close: bcm_modelremovallist"), l.shown().toString());
        // RM01 is deleted with its data and cube
        assertFalse(exists("bcm_model", 890001L));
        assertFalse(exists("bcm_configsetting", 890021L));
        assertFalse(OlapServiceHelper.isExistCube("RM01"));
        // RM02 is back in use and copied to the base library's models
        DynamicObject rm02 = QueryServiceHelper.queryOne("bcm_model", "status, enable", new QFilter[]{new QFilter("id", "=", 890002L)});
        assertEquals("C", rm02.getString("status"));
        assertTrue(rm02.getBoolean("enable"));
        assertEquals("RM02", DB.query(DBRoute.of("bcm"), "select fnumber from t_epbs_model where fid = ?", new Object[]{890002L},
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void modelReferencedByAnotherModelIsNotStagedForDelete() {
        // Selecting two rows reports one success and one failure, and 890002 ends with status "D".
        // Deleting row 0 again then names RM02 as referenced by another model.
        Launcher l = Launcher.openChild("bcm_modellist", "bcm_modelremovallist", null, new HashMap<>())
                .play("rows:billlistap:0,1", "click:delete");
        assertTrue(l.shown().contains("tip: 处理结果：1条成功，1条失败。"), l.shown().toString());
        assertEquals("D", QueryServiceHelper.queryOne("bcm_model", "status", new QFilter[]{new QFilter("id", "=", 890002L)}).getString("status"));
        l.play("rows:billlistap:0", "click:delete");
        assertTrue(l.shown().contains("tip: 体系RM02已被其他体系引用，不能删除。"), l.shown().toString());
    }
}
