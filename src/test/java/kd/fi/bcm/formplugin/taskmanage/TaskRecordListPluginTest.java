/*
 * Exercises the bcm_taskrecord list for model 1. Starting a record first opens an end-time dialog,
 * and only returning data from it sets the record's status to "1" and its schedule row's fstatus
 * to "1". Closing the dialog instead leaves status "0". Reset and delete are refused for rows that
 * are not suspended, and a confirmed delete removes both the record and its schedule row.
 */
package kd.fi.bcm.formplugin.taskmanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class TaskRecordListPluginTest {

    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        // The list's model field is set to the same model 1 passed as KEY_MODEL_ID.
        return Launcher.open("bcm_taskrecord", params).set("model", 1L);
    }

    private static DynamicObject record(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "bcm_taskrecord");
    }

    @Test
    void startingAForceClosedRecordAsksItsEndTimeAndSchedulesTheClose() {
        // List row 0 is expected to be record 850201, the one named 月结任务.
        Launcher l = open().rows("billlistap", 0).item("toolbarap", "btn_start");
        assertEquals("bcm_taskrecord_endtime", l.opened().get(0).getFormId());
        assertEquals("月结任务", l.opened().get(0).getCustomParam("taskRecordName"));
        // Returning data stands for confirming the dialog; the record and its schedule are checked
        // only after this.
        l.returnData(Collections.singletonMap("endtime", new Date(1893456000000L)));
        DynamicObject tr01 = record(850201L);
        assertEquals("1", tr01.getString("status"));
        assertTrue((boolean) DB.<Boolean>query(DBRoute.of("bcm"), "SELECT fstatus FROM t_bcm_taskschedule WHERE fid = ?", new Object[]{tr01.getString("scheduleid")},
                rs -> rs.next() && "1".equals(rs.getString(1))));
    }

    @Test
    void closingTheEndTimeDialogWithoutConfirmingLeavesTheRecordNotStarted() {
        // JUnit does not fix method order, so the reset keeps an earlier start of 850201 from
        // leaving its status at "1".
        StandInDatabase.reset();
        open().rows("billlistap", 0).item("toolbarap", "btn_start").closeChild();
        assertEquals("0", record(850201L).getString("status"));
    }

    @Test
    void onlySuspendedRecordsResetOrDeleteAndDeleteDropsTheSchedule() {
        // Row 2 is not suspended, so reset is refused and the tip is the first message.
        Launcher l = open().rows("billlistap", 2).item("toolbarap", "btn_reset");
        assertEquals("tip: 选择的数据的状态必须是“暂挂”，请重新选择。", l.messages().get(0));
        l.rows("billlistap", 1).item("toolbarap", "btn_delete").confirm("yes");
        // loadSingle gives null once the record row is deleted.
        assertNull(record(850202L));
        // The delete must also drop the schedule row 850301.
        assertFalse((boolean) DB.<Boolean>query(DBRoute.of("bcm"), "SELECT 1 FROM t_bcm_taskschedule WHERE fid = '850301'", new Object[0], rs -> rs.next()));
    }
}
