/*
 * Drives the check-report list bcm_chkspeechlist, opened as if from Excel with fixed model,
 * scheme, scenario, year, period and org ids. The tests assert on what the launcher shows, on its
 * messages, and on the bcm_chkreport and bcm_chkstatus rows. The database is reset before each
 * test, so a force pass, recover or batch note in one test cannot change what another test reads.
 * result reads a report's chkresulttype, chkStatus reads the chkresult of status row 960301, and
 * lastList reduces the shown output to the latest list's head line and row ids.
 */
package kd.fi.bcm.formplugin.checkupchk;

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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;

class CheckUpChkReportPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /** The check reports of CM01 MRpt FY2025 M_M05, opened from Excel on C01. */
    private static Launcher open() {
        Map<String, Object> params = new HashMap<>();
        params.put("sourceFrom", "excel");
        params.put("model", 1L);
        params.put("cslscheme", 14001L);
        params.put("scenario", 5002L);
        params.put("year", 3002L);
        params.put("period", 4015L);
        params.put("org", 1003L);
        return Launcher.openBehindCheck("bcm_chkspeechlist", params);
    }

    private static String result(long reportId) {
        return QueryServiceHelper.queryOne("bcm_chkreport", "chkresulttype", new QFilter[]{new QFilter("id", "=", reportId)}).getString("chkresulttype");
    }

    private static int chkStatus() {
        return QueryServiceHelper.queryOne("bcm_chkstatus", "chkresult", new QFilter[]{new QFilter("id", "=", 960301L)}).getInt("chkresult");
    }

    @Test
    void listsTheReportsOfTheSelectedOrgOrItsSubordinates() {
        Launcher l = open();
        // Org 1003 starts with 2 reports. Its tree node 1002 has no reports of its own, and
        // choosing alllevel adds the subordinates' reports, which gives 3.
        assertTrue(l.shown().contains("list: billlistap 2 rows"), l.shown().toString());
        l.play("tree:treeview_entity:1002");
        assertTrue(l.shown().contains("list: billlistap 0 rows"));
        l.play("set:combofield=alllevel");
        assertTrue(l.shown().contains("list: billlistap 3 rows"));
    }

    @Test
    void templateTreeNarrowsToTheFormulasOfATemplateOrWithoutOne() {
        // TemplateNone keeps the formula report that has no template (960202), and BS01 keeps only
        // its own (960201).
        Launcher l = open().play("tree:treeview_template:TemplateNone");
        assertEquals("[list: billlistap 1 rows, 960202]", lastList(l));
        l.play("tree:treeview_template:BS01");
        assertEquals("[list: billlistap 1 rows, 960201]", lastList(l));
    }

    @Test
    void processLookupOffersOnlyTheMembersUnderCCTotalAndCT() {
        Launcher l = open().play("f7:process");
        // The process lookup opens a list of process members, and the expected ids are the members
        // under CC, Total and CT.
        assertEquals("[list: billlistap 5 rows, 400102, 400104, 400106, 400108, 960003]", lastList(l));
    }

    /** The last list shown: its head line and the ids of its rows. */
    private static String lastList(Launcher l) {
        java.util.List<String> shown = l.shown();
        // The reduce keeps the last head line that was shown. lastIndexOf then finds the position
        // of that last occurrence, which matters because an identical head line may have been
        // shown earlier.
        int head = shown.lastIndexOf(shown.stream().filter(s -> s.startsWith("list: billlistap")).reduce((a, b) -> b).get());
        java.util.List<String> lines = new java.util.ArrayList<>();
        lines.add(shown.get(head));
        // The rows of a list are the lines that follow its head and are indented by two spaces.
        // The loop stops at the first line without that indent, and the first token of each row is
        // its id.
        for (int i = head + 1; i < shown.size() && shown.get(i).startsWith("  "); i++) {
            lines.add(shown.get(i).trim().split(" ")[0]);
        }
        return lines.toString();
    }

    @Test
    void showsMembersByNumberOrByNameAndNumber() {
        // In number mode the org column reads just C01; after btn_showmix it reads name-number.
        Launcher l = open().item("toolbarap", "btn_shownumber");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("  960201 {org.name=C01,") && s.contains("process.name=EIRpt")), l.shown().toString());
        l.item("toolbarap", "btn_showmix");
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("  960201 {org.name=子公司一-C01,")), l.shown().toString());
    }

    @Test
    void checkOfTheSelectedReportsRunsAsABackgroundTask() {
        Launcher l = open();
        // Rows 0 and 1 are selected before the check button is pressed.
        l.rows("billlistap", 0, 1).item("toolbarap", "bar_check");
        assertTrue(l.messages().contains("success: 勾稽检查完成。"), l.messages().toString());
    }

    @Test
    void forcePassAndRecoverUpdateTheReportAndTheTemplateStatus() {
        Launcher l = open();
        // returnData hands the serialized note back as the result of the form that the pass opens.
        // Report 960201 then reads "3", and status 960301 reads chkresult 1.
        l.rows("billlistap", 0).item("toolbarap", "bar_pass").returnData(ObjectSerialUtil.toByteSerialized("已核对差异"));
        assertTrue(l.messages().contains("success: 强制通过成功,此操作仅对状态为“不通过”的报告生效。"), l.messages().toString());
        assertEquals("3", result(960201L));
        assertEquals(1, chkStatus());

        // the formula takes effect on notes and reports, and the report now has a note: it passes
        l.rows("billlistap", 0).item("toolbarap", "bar_recover");
        assertTrue(l.messages().contains("success: 恢复成功。"));
        assertEquals("1", result(960201L));
    }

    /** no status yet for C01 BS01 in its own currency (CNY): the new one is kept without a scheme, where the report list reads it */
    @Test
    void forcePassRecordsANewOrgCurrencyStatusWithoutAScheme() {
        // With status row 960301 deleted, the force pass has to create a new status row.
        DB.execute(DBRoute.base, "DELETE FROM t_bcm_chkstatus WHERE fid = ?", new Object[]{960301L});
        open().rows("billlistap", 0).item("toolbarap", "bar_pass").returnData(ObjectSerialUtil.toByteSerialized("已核对差异"));
        DynamicObject status = QueryServiceHelper.queryOne("bcm_chkstatus", "cslscheme,chkresult", new QFilter[]{
                new QFilter("entity", "=", 1003L).and("template", "=", 100101L).and("currency", "=", 6005L)});
        // The new status row is stored with cslscheme 0.
        assertEquals(0L, status.getLong("cslscheme"));
        assertEquals(1, status.getInt("chkresult"));
    }

    @Test
    void onlyUnpassedReportsCanBeForcePassed() {
        Launcher l = open();
        // Row 1 is report 960202, whose result is already "1", so the pass is refused and the
        // report is left unchanged.
        l.rows("billlistap", 1).item("toolbarap", "bar_pass");
        assertTrue(l.messages().contains("tip: 所选报告未包含“不通过”状态的数据，无需进行强制通过操作。"), l.messages().toString());
        assertEquals("1", result(960202L));
    }

    @Test
    void recoverIsRefusedWhileTheDataPeriodIsClosed() {
        // Switching to node 1002 with all levels brings C02's report into the list at row 2.
        Launcher l = open().play("tree:treeview_entity:1002", "set:combofield=alllevel");
        l.rows("billlistap", 2).item("toolbarap", "bar_recover");
        assertTrue(l.messages().stream().anyMatch(m -> m.startsWith("error: 组织C02无法执行对应操作") && m.contains("数据期间未开启")),
                l.messages().toString());
        // Because the recover was refused, the report keeps result "3".
        assertEquals("3", result(960203L));
    }

    @Test
    void batchNoteAndExportOfTheSelectedReports() {
        Launcher l = open();
        l.rows("billlistap", 0, 1).item("toolbarap", "bar_export");
        // The export is seen as a client download whose file name holds the export title.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("client: download") && s.contains("勾稽检查报告导出.xlsx")), l.shown().toString());
        l.rows("billlistap", 0, 1).item("toolbarap", "btn_batchnote").returnData(ObjectSerialUtil.toByteSerialized("批量说明"));
        assertTrue(l.messages().contains("success: 已注释2条校验报告。"));
        // The batch note is written to both selected reports.
        assertEquals(2, QueryServiceHelper.query("bcm_chkreport", "id", new QFilter[]{new QFilter("note", "=", "批量说明")}).size());
    }
}
