package kd.fi.bcm.formplugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报表编制列表（bcm_report_list）：打开时受许可控制；其余作业在许可控制之后（openBehindCheck）执行。
 */
class ReportListPluginTest {

    private static Map<String, Object> params() {
        Map<String, Object> p = new HashMap<>();
        p.put("lefttreetype", "entity");
        p.put("model", 1L);
        p.put("scenario", 5002L);
        p.put("year", 3002L);
        p.put("period", 4011L);
        p.put("currency", 6003L);
        p.put("cslscheme", 14001L);
        return p;
    }

    private static String status(long reportId) {
        return QueryServiceHelper.queryOne("bcm_reportentity", "reportstatus",
                new QFilter[]{new QFilter("id", "=", reportId)}).getString("reportstatus");
    }

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    @Test
    void openIsClosedByLicence() {
        Launcher l = Launcher.open("bcm_report_list", params());
        assertTrue(l.shown().stream().anyMatch(s -> s.startsWith("cancel: ") && s.contains("bcm_report_list")), l.shown().toString());
    }

    @Test
    void orgClickListsItsReportsWithStatusCounts() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params()).play("tree:treeview_entity:1003");
        int last = l.shown().lastIndexOf("list: billlistap 3 rows");
        assertTrue(last > 0, l.shown().toString());
        assertTrue(l.shown().subList(0, last).contains("text: lab_weaving = （1）"), l.shown().toString());
        assertTrue(l.shown().subList(0, last).contains("text: lab_complete = （1）"), l.shown().toString());
    }

    @Test
    void completeThenCancelChangesReportStatus() {
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:baritemap_ok");
        assertEquals("C", status(100401L));
        assertTrue(l.opened().stream().anyMatch(p -> "bcm_operationresult".equals(p.getFormId())));
        l.play("close", "rows:billlistap:1", "item:toolbarap:baritemap_cancel");
        assertEquals("B", status(100401L));
    }

    @Test
    void resetDeletesTheReportRecord() {
        Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "rows:billlistap:1", "item:toolbarap:btn_delete", "confirm:yes");
        assertFalse(QueryServiceHelper.exists("bcm_reportentity", new QFilter[]{new QFilter("id", "=", 100401L)}));
    }

    @Test
    void reportCalculateRunsTheModelRules() {
        // rule R01 (IRpt): 1000 = 1001 + 1122, for C01 1000.00 + 250.50
        Launcher l = Launcher.openBehindCheck("bcm_report_list", params())
                .play("tree:treeview_entity:1003", "item:toolbarap:btn_report_calculate");
        assertTrue(l.shown().contains("success: MRpt|FY2025|M_M01|C01： 报表计算成功。"), l.shown().toString());
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Account");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", "C01");
        q.addFilter("Account", "1000");
        q.addFilter("Period", "M_M01");
        q.addFilter("Currency", "EC");
        assertEquals(0, new BigDecimal("1250.50").compareTo((BigDecimal) new OlapCommand("CM01").executeReader(q).get(0).get("FMONEY")));
    }
}
