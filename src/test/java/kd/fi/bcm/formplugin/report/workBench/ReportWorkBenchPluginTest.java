/*
 * Drives the report workbench form through Launcher, which replays scripted steps such as
 * "set:field=value", "item:toolbar:button" and "close", and records what the form showed, which
 * pages it opened and which messages it raised. Every test fills the same seven filter fields
 * before it acts, and later steps then work on the report of org 1002 that the filters select.
 * Each assertion passes the recorded log as its failure message, so a failing run prints
 * everything the form did.
 */
package kd.fi.bcm.formplugin.report.workBench;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;

/**
 * 报表工作台（bcm_report_workbenchback，ReportWorkBenchPlugin 继承 SwitchUnRefreshReportPlugin）：条件选全后按组织建报表页签，
 * 选中的页签在页签容器中打开报表子页面（bcm_workbenchreport）
 */
class ReportWorkBenchPluginTest {

    /**
     * Reset the data before each test, because convert and reset write report rows that later
     * tests would otherwise see.
     */
    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void filtersCompleteBuildTheReportTabsAndOpenTheSelectedReport() {
        // The model id reaches the form as the KEY_MODEL_ID custom parameter, and the statuses go
        // in as one comma-separated value.
        Launcher l = Launcher.open("bcm_report_workbenchback", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("set:cslscheme=14001", "set:scenario=5002", "set:year=3002", "set:period=4011", "set:currency=6005",
                        "set:templatecatalog=100002", "set:reportstatus=A,B,C,D,E");
        // The custom control gets the selected tab as "template|org": here it is template 100101
        // joined with org 1002, with action select.
        assertTrue(l.shown().contains("client: customcontrolap.setData[{data=100101|1002, action=select}]"), l.shown().toString());
        // The child report page needs a postman parameter and processtype "rpt" to open in report
        // mode.
        assertTrue(l.opened().stream().anyMatch(p -> "bcm_workbenchreport".equals(p.getFormId())
                && p.getCustomParam("reportpostman") != null && "rpt".equals(p.getCustomParam("processtype"))), l.shown().toString());
        // The child shows the same org 1002 in its entity field, so the org chosen on the
        // workbench carries into the report page.
        assertTrue(l.shown().contains("[bcm_workbenchreport] field: bcm_entitymembertree = G01 演示集团 (1002)"), l.shown().toString());
    }

    @Test
    void convertOpensTheConversionOptionsForTheSelectedOrg() {
        // The close step runs before the convert button is clicked on the workbench toolbar.
        Launcher l = Launcher.open("bcm_report_workbenchback", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("set:cslscheme=14001", "set:scenario=5002", "set:year=3002", "set:period=4011", "set:currency=6005",
                        "set:templatecatalog=100002", "set:reportstatus=A,B,C,D,E", "close", "item:toolbarap:btn_convert");
        // Compared through Long.equals, so the check fails if the org id is passed as any other
        // numeric type.
        assertTrue(l.opened().stream().anyMatch(p -> "bcm_reportconvert".equals(p.getFormId())
                && Long.valueOf(1002L).equals(p.getCustomParam("bcm_entitymembertree"))), l.shown().toString());
    }

    /** reset of a report that has no record says so instead of asking */
    @Test
    void resetOfAReportWithoutRecordSaysThereIsNone() {
        // Only status A is chosen here, and the "on:bcm_workbenchreport:" prefix sends the delete
        // click to the child report page rather than to the workbench.
        Launcher l = Launcher.open("bcm_report_workbenchback", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("set:cslscheme=14001", "set:scenario=5002", "set:year=3002", "set:period=4011", "set:currency=6005",
                        "set:templatecatalog=100002", "set:reportstatus=A", "on:bcm_workbenchreport:item:toolbarap:btn_delete");
        assertTrue(l.messages().contains("tip: 不存在有编制记录的报表。"), l.messages().toString());
    }

    /** convert to a currency without exchange rate asks first, and yes runs the convert task */
    @Test
    void convertWithoutRateRunsTheTaskWhenConfirmed() {
        // Target currency 6006 has no exchange rate from the source currency, which makes the ok
        // click ask before converting.
        Launcher l = Launcher.open("bcm_report_workbenchback", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("set:cslscheme=14001", "set:scenario=5002", "set:year=3002", "set:period=4011", "set:currency=6005",
                        "set:templatecatalog=100002", "set:reportstatus=A,B,C,D,E", "close", "item:toolbarap:btn_convert",
                        "set:targetcurrency=6006", "click:btn_ok");
        assertTrue(l.messages().contains("confirm[confirm_continuebizrule]: 没有维护折算前币种到折算币种的汇率，确认继续执行折算(业务规则)？ (OKCancel)"),
                l.messages().toString());
        // Answering yes to the pending confirm runs the convert task, and its success message
        // names the report by four member numbers joined with "|".
        l.confirm("yes");
        assertTrue(l.messages().contains("success: MRpt|FY2025|M_M01|G01： 报表折算成功。"), l.messages().toString());
    }

    /** batch export opens the export page with the listed reports and the workbench's org */
    @Test
    void batchExportOpensWithTheReportsAndTheOrg() {
        // Here close-child is used instead of close before the batch export button is clicked.
        Launcher l = Launcher.open("bcm_report_workbenchback", Collections.singletonMap("KEY_MODEL_ID", 1L))
                .play("set:cslscheme=14001", "set:scenario=5002", "set:year=3002", "set:period=4011", "set:currency=6005",
                        "set:templatecatalog=100002", "set:reportstatus=A,B,C,D,E", "close-child", "item:toolbarap:btn_batchexport");
        // Entry row 1 is the second listed report, template 100102.
        assertTrue(l.shown().contains("[bcm_reportlistmultiexport] entry: reportentry[1] = {report_number=PL01 利润表 (100102)}"), l.shown().toString());
        // A prefix match is used so that only the org number G01 is checked, not the rest of the
        // row.
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("[bcm_reportlistmultiexport] entry: orgentry[0] = {org_number=G01")), l.shown().toString());
    }
}
