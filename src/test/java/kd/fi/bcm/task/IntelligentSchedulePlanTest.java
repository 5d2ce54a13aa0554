/*
 * Runs intelligent schedule plans by hand through the task launcher. Each test checks the plan's
 * step log and the data left behind: cube values read through an OLAP query, status rows and
 * notice messages. The final task output carries a "steps" array. Each entry there is a step name,
 * a status code (2 where the check failed) and a message, joined by colons. Data is reset after
 * every test so one plan's writes never reach the next.
 */
package kd.fi.bcm.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.DispatchStrategyEnum;

class IntelligentSchedulePlanTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /**
     * Reads one FMONEY value from cube CM01 for one member of each of six dimensions. It returns
     * null when no row matches, so a missing value makes the caller's compareTo throw a
     * NullPointerException instead of failing the assertion.
     */
    private static BigDecimal cell(String entity, String process, String account, String year, String period, String changeType) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Account");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", entity);
        q.addFilter("Process", process);
        q.addFilter("Account", account);
        q.addFilter("Year", year);
        q.addFilter("Period", period);
        q.addFilter("ChangeType", changeType);
        List<Map<String, Object>> rows = new OlapCommand("CM01").executeReader(q);
        return rows.isEmpty() ? null : (BigDecimal) rows.get(0).get("FMONEY");
    }

    @Test
    void monthEndPlanOpensCalculatesMergesAndCommits() {
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:800100&executeByHand=true");
        // Four steps are expected in this order, each with status 1 and an empty message: open
        // period, rule calculation, intelligent merge and submit flow. The launcher output doubles
        // as the failure message.
        assertTrue(l.shown().contains("task: done data={\"steps\":[\"开启期间:1:\",\"规则计算:1:\",\"智能合并:1:\",\"提交流程:1:\"]}"), l.shown().toString());
        // compareTo is used instead of equals so that a difference in scale, such as 1250.5
        // against 1250.50, does not fail the check.
        assertEquals(0, new BigDecimal("1250.50").compareTo(cell("C01", "IRpt", "1000", "FY2025", "M_M01", "Current")));
        // C02 (USD) is not converted by this plan, so only C01 (CNY, as G01) is merged into G01
        assertEquals(0, new BigDecimal("1250.50").compareTo(cell("G01", "EIRpt", "1000", "FY2025", "M_M01", "Current")));
        // The submit-flow step is expected to leave entity 1002 with flow status "1" and to write
        // three notice messages.
        assertEquals("1", QueryServiceHelper.queryOne("bcm_mcstatus", "flowstatus",
                new QFilter[]{new QFilter("entity", "=", 1002L)}).getString("flowstatus"));
        assertEquals(3, QueryServiceHelper.query("bcm_noticemsg", "id", null).size());
    }

    @Test
    void investmentPlanFailsTheCheckAndStillCarries() {
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:800200&executeByHand=true");
        // Only the last shown line, the task's final data, is checked. The failed check for C02
        // must not stop the year-start carry and base-data import steps.
        String data = l.shown().get(l.shown().size() - 1);
        assertTrue(data.contains("勾稽检查:2:组织C02勾稽检查不通过。") && data.contains("年初结转:1:") && data.contains("基础资料引入:1:"), data);
        // The carry moves 1500 on account 1001 for C01 into FY2026 M_M01 under change type
        // Opening. The import leaves a share scale of 68 for stock type 2 between 1002 and 1004,
        // plus the member CUS01.
        assertEquals(0, new BigDecimal("1500").compareTo(cell("C01", "IRpt", "1001", "FY2026", "M_M01", "Opening")));
        assertEquals(0, new BigDecimal("68").compareTo(QueryServiceHelper.queryOne("bcm_invsharerela", "sharescale",
                new QFilter[]{new QFilter("stocktype", "=", "2"), new QFilter("investeecompany", "=", 1004L),
                        new QFilter("shareholder", "=", 1002L)}).getBigDecimal("sharescale")));
        assertTrue(QueryServiceHelper.exists("bcm_userdefinedmembertree", new QFilter[]{new QFilter("number", "=", "CUS01")}));
    }

    @Test
    void disabledOrUnknownPlanRunsNothing() {
        // Plan 1 is run without executeByHand. It is expected to write neither a schedule log nor
        // a notice message.
        Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:1");
        assertFalse(QueryServiceHelper.exists("bcm_intelschedulelog", new QFilter[]{new QFilter("plan", "=", 1L)}));
        assertEquals(Collections.emptyList(), QueryServiceHelper.query("bcm_noticemsg", "id", null));
    }

    @Test
    void stepStrategyFollowsThePreviousResult() {
        // checkOperationStatus takes a strategy, a flag and a step index. With SUCCESS and the
        // flag false, index 1 gives true and index 2 gives false. With FAIL at index 2, the flag
        // alone flips the result. An unknown code "x" still gives true.
        IntelligentSchedulePlan plan = new IntelligentSchedulePlan();
        assertTrue(plan.checkOperationStatus(DispatchStrategyEnum.SUCCESS, false, 1));
        assertFalse(plan.checkOperationStatus(DispatchStrategyEnum.SUCCESS, false, 2));
        assertFalse(plan.checkOperationStatus(DispatchStrategyEnum.FAIL, true, 2));
        assertTrue(plan.checkOperationStatus(DispatchStrategyEnum.FAIL, false, 2));
        assertTrue(plan.checkOperationStatus(DispatchStrategyEnum.getDispatchStrategyEnum("x"), true, 3));
    }

    @Test
    void unreachableSourcesFailTheirStepsOnly() {
        // Plan 800300's data-integration and formula steps end with status 1. The auto-entry step
        // also ends with status 1 but reports that C01 has no papers to generate entries from this
        // period.
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:800300&executeByHand=true");
        String data = l.shown().get(l.shown().size() - 1);
        assertTrue(data.contains("数据集成:1:") && data.contains("公式取数:1:")
                && data.contains("自动调整分录:1:组织C01当期没有可生成自动分录的底稿。"), data);
        // The collection for template 800291 ends with status "3", 880 is written on account 6001,
        // and the schedule status log row holds "3".
        assertEquals("3", QueryServiceHelper.queryOne("bcm_datacollect", "collectstatus",
                new QFilter[]{new QFilter("template", "=", 800291L)}).getString("collectstatus"));
        assertEquals(0, new BigDecimal("880").compareTo(cell("C01", "IRpt", "6001", "FY2025", "M_M01", "Current")));
        assertEquals("3", QueryServiceHelper.queryOne("bcm_schedule_statuslog", "status", null).getString("status"));
    }
}
