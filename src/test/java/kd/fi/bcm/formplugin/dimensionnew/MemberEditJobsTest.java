/*
 * Tests the member edit forms for fiscal years, entities and intercompany members of model "1",
 * each opened with a member id and sometimes an action name. Before every test the database is
 * started and reset. Saves are checked through the tree tables, the t_bcm_entitybizrecord stamp,
 * the forbidden-record entries, or the model's changed flag.
 */
package kd.fi.bcm.formplugin.dimensionnew;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class MemberEditJobsTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.start();
        StandInDatabase.reset();
    }

    @Test
    void newFiscalYearIsPlacedBesideTheSelectedYearAndNumbersMustBeUnique() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("id", "3002");
        params.put("actionName", "baritemaddlevel");
        // With baritemaddlevel on year 3002 the new year is added beside it. The first save is
        // refused because FY2025 already exists, and FY2027 is then saved.
        Launcher l = Launcher.open("bcm_fymember", params).play("set:number=FY2025", "set:name=重复", "op:save");
        assertTrue(l.messages().contains("tip: 编码“FY2025”已存在。"), l.shown().toString());
        l.play("set:number=FY2027", "set:name=2027年", "op:save");
        DynamicObject fy = QueryServiceHelper.queryOne("bcm_fymembertree", "parent,level,longnumber,isleaf", new QFilter("number", "=", "FY2027").toArray());
        // Being beside 3002 gives FY2027 the parent 3001, the long number Year!FY2027 and leaf
        // status.
        assertEquals(3001L, fy.getLong("parent"));
        assertEquals("Year!FY2027", fy.getString("longnumber"));
        assertTrue(fy.getBoolean("isleaf"));
    }

    @Test
    void newEntityMemberSavedFromTheToolbarStampsItsChangeRows() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("id", "1002");
        params.put("actionName", "baritemaddsub");
        // The member is added as a child of 1002 and saved from the bar_save toolbar button, not
        // with op:save.
        Launcher.open("bcm_entitymember", params).play("set:number=C09", "set:name=子公司九", "set:currency=6005", "item:toolbarap:bar_save");
        DynamicObject member = QueryServiceHelper.queryOne("bcm_entitymembertree", "id", new QFilter("number", "=", "C09").toArray());
        assertTrue(member != null, "C09 saved");
        // The query returns the modifier id and whether a modify time is present, so "2 true"
        // expects modifier 2 and a set time.
        String stamp = DB.query(DBRoute.base, "SELECT fmodifier, fmodifytime FROM t_bcm_entitybizrecord WHERE fid = ?",
                new Object[]{member.getLong("id")}, rs -> rs.next() ? rs.getLong(1) + " " + (rs.getTimestamp(2) != null) : null);
        assertEquals("2 true", stamp);
    }

    @Test
    void forbiddenRecordDatesAreCheckedAgainstModelStartAndEachOther() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("id", "11003");
        // Model start is 2025-01-01, so an effective date of 2020-01-01 is refused as soon as it
        // is set.
        Launcher l = Launcher.openBill("bcm_intercompanymember", 11003L, params).play("item:ictoolbarap:addrow",
                "set:forbiddenrecords.forbiddeneffdate[0]=2020-01-01");
        assertTrue(l.messages().contains("tip: 开始日期不能早于2025-01-01。"), l.shown().toString());
        // The expiry date 2025-02-01 comes before the effective date 2025-03-01, which triggers
        // the second tip.
        l.play("set:forbiddenrecords.forbiddeneffdate[0]=2025-03-01", "set:forbiddenrecords.forbiddenexpdate[0]=2025-02-01");
        assertTrue(l.messages().contains("tip: 结束日期不能早于开始日期。"), l.shown().toString());
    }

    @Test
    void forbiddenRecordsWithoutEffectiveDateAreMirroredLastWithCM060() {
        // A CM060 setting of '1' for model 1 is what turns on the mirroring checked below.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_configsetting (fid, fmodelid, fnumber, fname, fdescription, fconfig, fjson) VALUES (990601, 1, 'CM060', 'CM060', '', '1', NULL)");
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("id", "11003");
        // Two forbidden records are added: the first has an effective date of 2025-03-01, and the
        // second has no date.
        Launcher l = Launcher.openBill("bcm_intercompanymember", 11003L, params).play("item:ictoolbarap:addrow",
                "set:forbiddenrecords.forbiddeneffdate[0]=2025-03-01", "item:ictoolbarap:addrow", "op:save");
        // the shared C01 comes after the save, which would refuse its number, and the next operation mirrors the records to it
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_structoficentity (fid, fnumber, fname, fmodelid, fdimensionid, fparentid, flevel, fisleaf, fdseq, fstoragetype, flongnumber) VALUES (11005, 'C01', '子公司一', 1, 20, 11002, 3, TRUE, 1, '3', 'ICEntity!ICNone!C01')");
        // The refresh operation is the one expected to copy the records to the shared C01 (11005)
        // inserted just above.
        l.play("op:refresh");
        DynamicObject other = BusinessDataServiceHelper.loadSingle(11005L, "bcm_icmembertree");
        assertEquals(2, other.getDynamicObjectCollection("forbiddenrecords").size());
        // In the copy, the record without an effective date comes last, at index 1.
        assertTrue(other.getDynamicObjectCollection("forbiddenrecords").get(1).getDate("forbiddeneffdate") == null);
    }

    @Test
    void failedSaveKeepsTheEditsMarkedAsChanged() {
        Map<String, Object> params = new HashMap<>();
        params.put("KEY_MODEL_ID", "1");
        params.put("id", "11003");
        // Saving with an empty name fails on the required-name check, and the model still reports
        // its data as changed.
        Launcher l = Launcher.openBill("bcm_intercompanymember", 11003L, params).play("set:name=", "op:save");
        assertTrue(l.shown().contains("op: save failed: 请填写“名称”。"), l.shown().toString());
        assertTrue(l.view().getModel().getDataChanged());
    }
}
