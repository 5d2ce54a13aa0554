/*
 * Runs the report convert and merge tasks through LocalJobDispatcher with a serialized
 * ExecuteContext and reads the results from cube CM01 with amount. setNowPaths gives conversion
 * its source and target currency, and setTempids gives merging its templates. The merge test
 * converts C02 first so that C02's CNY amount exists when G01 sums its children.
 */
package kd.fi.bcm.formplugin.report.merge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.LocalJobDispatcher;
import kd.fi.bcm.business.allinone.model.ExecuteContext;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.util.ObjectSerialUtil;

/**
 * 报表合并汇总与折算的后台任务（经调度派发运行）。
 */
class ReportMergeTaskTest {

    @BeforeEach
    void freshData() {
        StandInDatabase.reset();
    }

    /**
     * Each context shares model CM01, FY2025, M_M01 and scenario MRpt; only the org varies.
     */
    private static ExecuteContext ctx(long orgId, String orgNum) {
        return new ExecuteContext(SimpleItem.newOne(1L, "CM01"), SimpleItem.newOne(orgId, orgNum), SimpleItem.newOne(3002L, "FY2025"),
                SimpleItem.newOne(4011L, "M_M01"), SimpleItem.newOne(5002L, "MRpt"), true);
    }

    private static TaskInfo run(String task, ExecuteContext ctx) {
        Map<String, Object> params = new HashMap<>();
        // The context reaches the task only as bytes under executeContext.
        params.put("executeContext", ObjectSerialUtil.toByteSerialized(ctx));
        return LocalJobDispatcher.run("kd.fi.bcm.formplugin.report.merge." + task, params);
    }

    /** 组织 -> 该组织该过程、币种、科目的金额 */
    private static BigDecimal amount(String org, String process, String currency, String account) {
        SelectCommandInfo q = new SelectCommandInfo();
        q.addDims("Entity");
        q.addMeasures("FMONEY");
        q.addFilter("Entity", org);
        q.addFilter("Process", process);
        q.addFilter("Currency", currency);
        q.addFilter("Account", account);
        q.addFilter("ChangeType", "Current");
        // Returns the first row's FMONEY with ChangeType fixed to Current, or null when the
        // filters match no row.
        return new OlapCommand("CM01").executeReader(q).stream().map(r -> (BigDecimal) r.get("FMONEY")).findFirst().orElse(null);
    }

    @Test
    void mergeByTemplateSumsChildrenIntoTheParent() {
        // C02 (USD) converted to G01's CNY: 800 x 7.1 = 5680, added to C01's 1000 under EC
        ExecuteContext convert = ctx(1004L, "C02");
        convert.setNowPaths(Arrays.asList(Pair.onePair(6006L, "USD"), Pair.onePair(6005L, "CNY")));
        run("ReportConvertTask", convert);
        ExecuteContext ctx = ctx(1002L, "G01");
        ctx.setTempids(Arrays.asList(200101L));
        TaskInfo info = run("ReportMergeTask", ctx);
        // successTmp lists the merged template numbers, and id 200101 must show as BSM. G01 must
        // hold 6680 = 5680 + 1000 under currency EC and nothing under CNY.
        assertTrue(info.getData().contains("\"successTmp\":[\"BSM\"]"), info.getData());
        assertEquals(0, new BigDecimal("6680").compareTo(amount("G01", "EIRpt", "EC", "1001")));
        assertEquals(null, amount("G01", "EIRpt", "CNY", "1001"));
    }

    @Test
    void convertUsesTheRateAndReportsAMissingOne() {
        ExecuteContext ctx = ctx(1004L, "C02");
        ctx.setNowPaths(Arrays.asList(Pair.onePair(6006L, "USD"), Pair.onePair(6005L, "CNY")));
        TaskInfo info = run("ReportConvertTask", ctx);
        assertTrue(info.getData().contains("\"success\":true"), info.getData());
        // assertEquals on BigDecimal also compares scale, so the stored amount under process IRpt
        // must be exactly 5680.00 with two decimals.
        assertEquals(new BigDecimal("5680.00"), amount("C02", "IRpt", "CNY", "1001"));

        // With no USD to PC rate, the same context must fail with success false and a message
        // naming both currencies.
        ctx.setNowPaths(Arrays.asList(Pair.onePair(6006L, "USD"), Pair.onePair(6004L, "PC")));
        info = run("ReportConvertTask", ctx);
        assertTrue(info.getData().contains("\"success\":false") && info.getData().contains("没有USD折PC的汇率"), info.getData());
    }
}
