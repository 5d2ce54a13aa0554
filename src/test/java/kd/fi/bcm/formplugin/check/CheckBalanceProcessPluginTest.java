/*
 * Opens the check balance form bcm_checkbalance for one check record and checks the submit and
 * difference-processing actions against stored records. open builds a CheckParam for model CM01,
 * scenario MRpt, FY2025 and org G01 with the given period, and passes it serialized along with the
 * record id. submit fills the debit and credit elimination rows and presses btn_submit. record
 * reads status and adjustnumber back, so tests can see status 2 after success and 1 after a
 * refusal.
 */
package kd.fi.bcm.formplugin.check;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.db.StandInDatabase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.check.CheckParam;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.CheckCreateTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class CheckBalanceProcessPluginTest {

    @BeforeEach
    void freshData() {
        // Each test writes records or adjustments, so data is reset before each one.
        StandInDatabase.reset();
    }

    /** Opens the record (700501 in M_M01, locked by stage lock LS01; 700503 in M_M02, unlocked). */
    private static Launcher open(long recordId, long periodId) {
        // Only period 4011 is labelled M_M01; any other id is labelled M_M02.
        CheckParam param = new CheckParam(Pair.onePair(1L, "CM01"), Pair.onePair(5002L, "MRpt"), Pair.onePair(3002L, "FY2025"),
                Pair.onePair(periodId, periodId == 4011L ? "M_M01" : "M_M02"), Pair.onePair(1002L, "G01"), null, true, false, null,
                "all", null, CheckCreateTypeEnum.CHECK_CREATE);
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", 1L);
        params.put("KEY_SCENARIO_ID", 5002L);
        params.put("KEY_YEAR_ID", 3002L);
        params.put("KEY_PERIOD_ID", periodId);
        params.put("checkParam", ObjectSerialUtil.toByteSerialized(param));
        // rows holds the record ids as a JSON array, here always a single id.
        JSONArray rows = new JSONArray();
        rows.add(recordId);
        params.put("rows", rows);
        params.put("parentLongNumber", "Entity!G01");
        return Launcher.open("bcm_checkbalance", params);
    }

    /** The elimination rows: debit 90 on 2004, credit 90 on 2003. */
    private static Launcher submit(Launcher l) {
        // Row 0 gets debit account 2004 with 90 and row 1 credit account 2003 with 90, so the
        // debit and credit amounts match.
        return l.set("entrydebitaccout[0]", 2004L).set("entrycreditaccout[1]", 2003L).set("entrydebelimval[0]", 90)
                .set("entrycreelimval[1]", 90).item("toolbarap", "btn_submit");
    }

    private static DynamicObject record(long id) {
        return QueryServiceHelper.queryOne("bcm_checkrecord", "status,adjustnumber", new QFilter[] { new QFilter("id", "=", id) });
    }

    @Test
    void submitGeneratesTheEliminationAdjustmentAndConfirmsTheRecord() {
        Launcher l = submit(open(700503L, 4012L));
        assertTrue(l.messages().contains("success: 保存确认成功。"), l.messages().toString());
        DynamicObject rec = record(700503L);
        assertEquals("2", rec.getString("status"));
        // CKCK-0003 is the adjustment number expected after a reset, so the assertion depends on
        // the reset data.
        assertEquals("CKCK-0003", rec.getString("adjustnumber"));
        // the debit and the credit row of the adjustment
        assertEquals(2, QueryServiceHelper.query("bcm_rptadjustdata", "id", new QFilter[] { new QFilter("adjust.number", "=", "CKCK-0003") }).size());
    }

    @Test
    void stageLockedPeriodRefusesTheAdjustmentAndLeavesTheRecordOpen() {
        Launcher l = submit(open(700501L, 4011L));
        // Record 700501 is in M_M01 under stage lock LS01, so no adjustment is made and its status
        // stays 1.
        assertTrue(l.messages().contains("tip: 生成分录数据存在如下分阶段锁定，生成分录失败：LS01(一阶段)。"), l.messages().toString());
        assertEquals("1", record(700501L).getString("status"));
    }

    @Test
    void diffProcessMarksTheRecordProcessed() {
        // Unlike submit, difference processing on the same locked record 700501 still sets status
        // 2.
        Launcher l = open(700501L, 4011L).item("toolbarap", "btn_aobo1.1");
        assertTrue(l.messages().contains("success: 差异处理完成。"), l.messages().toString());
        assertEquals("2", record(700501L).getString("status"));
    }
}
