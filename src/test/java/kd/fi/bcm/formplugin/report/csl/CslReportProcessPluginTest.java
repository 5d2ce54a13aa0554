/*
 * Drives the consolidated report editing form through a Launcher and checks three outcomes: what
 * it shows, the messages it raises, and what lands in the cube table t_olap_cell. Each test opens
 * the form for report 990021 and scripts cell edits, member switches and toolbar clicks with play,
 * item and confirm. It then compares the last report.updataValue payload sent to the client, the
 * report's status row, or rows read with raw SQL. Refresh is the step that re-reads the cube, so
 * saved values are checked after btn_refresh or on a newly opened form.
 */
package kd.fi.bcm.formplugin.report.csl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 报表编制页（bcm_cslreportprocess，CslReportProcessPlugin）：报表 990021 用模板 P2XR01 的表格（B2 = 科目 1001，B3 = 1122），
 * 数据单元格按页面维度从多维库取数、保存写回多维库。
 */
class CslReportProcessPluginTest {

    private static final String FORM = "bcm_cslreportprocess";

    @BeforeEach
    void freshData() {
        // Reset before every test because several tests assert an empty payload (updataValue[[]]),
        // which a value saved by an earlier test would break.
        StandInDatabase.reset();
    }

    private static Launcher open() {
        // Every call builds a new form instance, so a value seen through it comes from storage and
        // not from the state of an earlier page.
        return Launcher.open(FORM, Collections.singletonMap("reportId", 990021L));
    }

    private static String status() {
        // Reads the status straight from bcm_reportentity rather than from the page;
        // completedReportRefusesSaving expects "C" here.
        return QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                new QFilter[]{new QFilter("id", "=", 990021L)}).getString("reportstatus");
    }

    @Test
    void enteredValueIsSavedToTheCubeAndReadBackOnRefresh() {
        Launcher l = open().play("cell:1,1=500").item("toolbarap", "btn_save");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        l.item("toolbarap", "btn_refresh");
        // In the payload r is the row, c the column and v the value, so cell:1,1=500 reads back as
        // {r=1, v=500, c=1}.
        assertTrue(l.shown().contains("client: report.updataValue[[{r=1, v=500, c=1}]]"), l.shown().toString());
        // 重新打开报表：取数时已有该值
        Launcher again = open().item("toolbarap", "btn_refresh");
        assertTrue(again.shown().contains("client: report.updataValue[[{r=1, v=500, c=1}]]"), again.shown().toString());
    }

    /** switching the entity reloads the sheet, so a save goes to the entity now shown */
    @Test
    void entityChangeReloadsTheSheetAndTheSaveGoesToTheNewEntity() {
        Launcher l = open().play("set:bcm_entitymembertree=1004", "cell:1,1=30").item("toolbarap", "btn_save");
        assertTrue(l.messages().contains("success: 保存成功。"), l.messages().toString());
        // A new form opens on its default entity, and its empty payload shows that the 30 was not
        // written there.
        assertEquals("client: report.updataValue[[]]", last(open().item("toolbarap", "btn_refresh"), "client: report.updataValue"));
        // Switching away to 1003 and back to 1004 makes the page reload the sheet, so the last
        // payload holds what is stored for 1004.
        l.play("set:bcm_entitymembertree=1003", "set:bcm_entitymembertree=1004");
        assertEquals("client: report.updataValue[[{r=1, v=30, c=1}]]", last(l, "client: report.updataValue"));
    }

    /** at IRpt and EC the value goes to the cell the page and the merge read: the demo cell's key, with the template's view-point members */
    @Test
    void savedValueAtEcReplacesTheCellThePageReads() {
        Launcher l = open().play("set:bcm_processmembertree=7002", "close-child", "set:bcm_currencymembertree=6003", "close-child",
                "cell:1,1=1111").item("toolbarap", "btn_save").item("toolbarap", "btn_refresh");
        // Row 2's 250.50 was already stored for that cell; the save replaced only row 1.
        assertEquals("client: report.updataValue[[{r=1, v=1111, c=1}, {r=2, v=250.50, c=1}]]", last(l, "client: report.updataValue"));
        // The LIKE pattern matches any cell of account 1001, entity C01, period M_M01 and process
        // IRpt, whatever its other members are; group_concat joins all the matches, so a second
        // matching row would make the string differ from the single expected pair.
        String cells = DB.query(DBRoute.base, "SELECT group_concat(fkey || '=' || fvalue) FROM t_olap_cell WHERE fcube = ? AND fkey LIKE ?",
                new Object[]{"CM01", "Account:1001;%Entity:C01;%Period:M_M01;Process:IRpt;%"}, rs -> rs.next() ? rs.getString(1) : null);
        // The key lists every dimension in alphabetical order, each ending in ';', and is followed
        // by '=' and the value.
        assertEquals("Account:1001;AuditTrail:EntityInput;ChangeType:Current;Currency:EC;DataSort:Default;Entity:C01;InternalCompany:ICNone;"
                + "MultiGAAP:PRC;MyCompany:MCNone;Period:M_M01;Process:IRpt;Scenario:MRpt;Year:FY2025;=1111", cells);
    }

    @Test
    void allCleanAsksFirstAndClearsTheSavedValues() {
        Launcher l = open().play("cell:2,1=80").item("toolbarap", "btn_save").item("toolbarap", "btn_allclean");
        assertTrue(l.messages().contains("confirm[allclean_confirm]: 确定清除整张报表的数据吗？ (YesNo)"), l.messages().toString());
        // Answering "no" keeps the data, so the refresh still shows the 80 entered in row 2.
        l.confirm("no").item("toolbarap", "btn_refresh");
        assertTrue(l.shown().contains("client: report.updataValue[[{r=2, v=80, c=1}]]"), l.shown().toString());
        l.item("toolbarap", "btn_allclean").confirm("yes").item("toolbarap", "btn_refresh");
        assertEquals("client: report.updataValue[[]]", last(l, "client: report.updataValue"));
    }

    @Test
    void completedReportRefusesSaving() {
        Launcher l = open().item("toolbarap", "btn_complete");
        assertEquals("C", status());
        l.play("cell:1,1=7").item("toolbarap", "btn_save");
        assertTrue(l.messages().contains("tip: 报表当前状态不可修改数据。"), l.messages().toString());
        // The refused save left the cube untouched, so a fresh form reads nothing.
        assertEquals("client: report.updataValue[[]]", last(open().item("toolbarap", "btn_refresh"), "client: report.updataValue"));
    }

    /** with the edit lock on (P001), a confirmed forced unlock releases the lock the page holds and says so */
    @Test
    void confirmedForceUnlockReleasesTheReportLock() {
        // Adds configuration row P001 with fconfig "1", which turns the edit lock on.
        DB.execute(DBRoute.base, "INSERT INTO t_bcm_configsetting (fid, fmodelid, fnumber, fname, fdescription, fconfig, fjson) VALUES (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{990901L, 0L, "P001", "P001", "", "1", null});
        java.util.Map<String, Object> params = new java.util.HashMap<>();
        params.put("reportId", 990021L);
        // mutexisolation names the app cache region, csltest, that is seeded below.
        params.put("mutexisolation", "csltest");
        Launcher l = Launcher.open(FORM, params).item("toolbarap", "btn_refresh");
        // The page cache key joins the page id, the template number P2XR01 and a fixed suffix; its
        // value is the mutex key the page took on refresh.
        String key = l.view().getMainView().getPageCache().get(l.view().getPageId() + "P2XR01pageCache_oldMutexKey");
        // Puts the page's mutex key into the csltest cache so the forced release finds an entry to
        // act on.
        kd.fi.bcm.business.serviceHelper.AppCacheServiceHelper.put("csltest", new java.util.HashMap<>(Collections.singletonMap(key, "2")));
        l.play("callback:forceReleaseMutex", "confirm:yes");
        assertTrue(l.messages().contains("tip: 已成功强制解锁。"), l.messages().toString());
    }

    /**
     * Returns the last shown entry with the prefix, or null if there is none, so an assertEquals
     * against it fails showing null.
     */
    private static String last(Launcher l, String prefix) {
        String found = null;
        for (String s : l.shown()) {
            if (s.startsWith(prefix)) {
                found = s;
            }
        }
        return found;
    }

    @Test
    void mergeSumByTemplateSumsTheChildrenIntoTheChosenParent() throws Exception {
        // G01 on the page, P2XR01's area (1001, 1122): the background sum writes C01 into G01; C02 (USD), not converted, adds nothing
        open().play("set:bcm_entitymembertree=1002", "item:toolbarap:btn_mergesum", "return:bool:true");
        String key = "Account:1001;AuditTrail:EntityInput;ChangeType:Current;Currency:EC;DataSort:Default;Entity:G01;InternalCompany:ICNone;"
                + "MultiGAAP:PRC;MyCompany:MCNone;Period:M_M01;Process:EIRpt;Scenario:MRpt;Year:FY2025;";
        String value = null;
        // The sum runs in the background, so the test polls up to 100 times at 200 ms, about 20
        // seconds, until the G01 row appears.
        for (int i = 0; i < 100 && value == null; i++) {
            Thread.sleep(200);
            value = DB.query(DBRoute.base, "SELECT fvalue FROM t_olap_cell WHERE fcube = ? AND fkey = ?", new Object[]{"CM01", key},
                    rs -> rs.next() ? rs.getString(1) : null);
        }
        // compareTo ignores scale, so a stored 1000.00 still equals 1000; a null value left after
        // the timeout throws here and fails the test.
        assertEquals(0, new java.math.BigDecimal("1000").compareTo(new java.math.BigDecimal(value)));
    }
}
