/*
 * Runs the adjusting-entry steps of schedule plans and checks the entries written to bcm_rptadjust
 * and their lines in bcm_rptadjustdata. Two tests rewrite plan 591100's execution parameters in
 * t_bcm_dspparam before running it. One of them also inserts extended model values that the entry
 * lines are read from. Data is reset after each test, so these direct SQL writes stay within one
 * test.
 */
package kd.fi.bcm.task.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;

/**
 * 调度方案的分录步骤：591100 生成 G01 FY2025 M_M01 的自动分录(底稿 P7EINV2-G01)，591300 由通用底稿 PT_ADJ03 生成，591200 把 G01 的延续分录延续到 FY2026 M_M03
 */
class AdjustEntryOperatorTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    /**
     * Lists entry numbers of entity 1002 for one year id and period id. The last query argument
     * orders them by number, so each assertion compares a stable list string.
     */
    private static List<String> numbers(long yearId, long periodId) {
        return QueryServiceHelper.query("bcm_rptadjust", "number", new QFilter[]{new QFilter("entity", "=", 1002L),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)}, "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void autoEntryStepGeneratesThePapersEntries() {
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591100&executeByHand=true");
        // The task output must hold exactly one step, the auto adjust entry step, with status 1
        // and its completion message.
        assertTrue(l.shown().contains("task: done data={\"steps\":[\"自动调整分录:1:生成自动分录完成。\"]}"), l.shown().toString());
        assertEquals("[P7EE01-G01]", numbers(3002L, 4011L).toString());
    }

    /** 方案 591100 的执行参数改为 setting(组织、业务类型与分录类型) */
    private static void planSetting(String setting) {
        // The update replaces the whole sub-page config of parameter row 591111. The step then
        // sees only the keys present in the given JSON.
        DB.execute(BCMConstant.DBROUTE, "update t_bcm_dspparam set fsubpageconfig = ? where fid = ?", new Object[]{setting, 591111L});
    }

    @Test
    void autoEntryStepGeneratesOnlyThePickedModules() {
        // 抵销分录、只选通用底稿 PT_ADJ01：G01 的投资底稿不生成分录
        planSetting("{\"scenario\":\"5002\",\"year\":\"3002\",\"period\":\"4011\",\"entity\":\"1002\",\"effectiverange\":\"1\","
                + "\"mergeset\":\"2,4\",\"commonpapers\":\"" + SerializationUtils.serializeToBase64(new HashSet<>(Collections.singleton(940131L))) + "\"}");
        // commonpapers is a Base64-serialized set holding paper id 940131, and mergeset "2,4"
        // picks the modules. With this setting, no entry is written for 1002 in that year and
        // period.
        Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591100&executeByHand=true");
        // The empty list shows that the investment paper generated nothing once it was left out of
        // the picked papers.
        assertEquals("[]", numbers(3002L, 4011L).toString());
    }

    @Test
    void autoEntryLinesComeFromTheSettingRowsAndThePapersValues() {
        // C02 的投资底稿 P7YINV-C02 上 C02 对 C01 的直接持股：投资成本 1000、享有权益 800
        for (Object[] value : new Object[][]{{965901L, "P7SCOST", 1000}, {965902L, "P7SEQTY", 800}}) {
            // Each row binds three values in order: fid, account and numext1. Both rows share
            // model P7SEM, FY2025 M_M01, C02 as my company and C01 as internal company, so the
            // step reads them as one holding.
            DB.execute(BCMConstant.DBROUTE, "insert into t_bcm_extenddata (fid, fmodelid, fmodelnumber, fextmodelid, fdatamodel, fscenario, fyear, fperiod,"
                    + " fentity, fparentorg, fmycompany, finternalcompany, fchangetype, fdatasort, faccount, numext1) values (?, 1, 'CM01', 785011, 'P7SEM',"
                    + " 'MRpt', 'FY2025', 'M_M01', 'C02', 'G01', 'C02', 'C01', 'DirectRelaType', 'relation', ?, ?)", value);
        }
        // The new setting points entity 1004 with mergeset "2,5" at the paper whose values were
        // inserted above.
        planSetting("{\"scenario\":\"5002\",\"year\":\"3002\",\"period\":\"4011\",\"entity\":\"1004\",\"effectiverange\":\"1\",\"mergeset\":\"2,5\"}");
        Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591100&executeByHand=true");
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "id,process,journaltype", new QFilter[]{new QFilter("number", "=", "P7YE01-C02")});
        // Process and journal type are joined with a space, so "EJE 1" checks both fields in one
        // assertion.
        assertEquals("EJE 1", adjust.getString("process") + " " + adjust.getString("journaltype"));
        // 分录设置行 965411：借方取投资成本(科目 1001)，贷方取享有权益(科目 1122)
        assertEquals("[1001 1000 0, 1122 0 800]", QueryServiceHelper.query("bcm_rptadjustdata", "account.number,debit,credit",
                new QFilter[]{new QFilter("adjust", "=", adjust.getLong("id"))}, "showseq").stream()
                .map(r -> r.getString("account.number") + " " + r.getBigDecimal("debit").stripTrailingZeros().toPlainString() + " "
                        + r.getBigDecimal("credit").stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString());
    }

    @Test
    void autoEntryStepGeneratesThePickedCommonPapersEntries() {
        // 方案 591300 只选通用底稿 PT_ADJ03(往来抵销)：G01 的分录行取模板分录表格的各行
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591300&executeByHand=true");
        assertTrue(l.shown().contains("task: done data={\"steps\":[\"自动调整分录:1:生成自动分录完成。\"]}"), l.shown().toString());
        // The entry is found by its number, PT_ADJ03-G01, which is the paper number followed by
        // the organization number.
        DynamicObject adjust = QueryServiceHelper.queryOne("bcm_rptadjust", "id,bussnesstype,process", new QFilter[]{new QFilter("number", "=", "PT_ADJ03-G01")});
        assertEquals("OFFSETEICA EJE", adjust.getString("bussnesstype") + " " + adjust.getString("process"));
        // stripTrailingZeros().toPlainString() turns stored amounts such as 100.00 into 100, so
        // the expected string does not depend on scale. The lines are ordered by showseq, so the
        // debit line on C02 comes before the credit line on C01.
        assertEquals("[C02 1001 100 0, C01 1122 0 100]", QueryServiceHelper.query("bcm_rptadjustdata", "entity.number,account.number,debit,credit",
                new QFilter[]{new QFilter("adjust", "=", adjust.getLong("id"))}, "showseq").stream()
                .map(r -> r.getString("entity.number") + " " + r.getString("account.number") + " " + r.getBigDecimal("debit").stripTrailingZeros().toPlainString()
                        + " " + r.getBigDecimal("credit").stripTrailingZeros().toPlainString()).collect(Collectors.toList()).toString());
    }

    @Test
    void continueStepCarriesTheContinuedEntries() {
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591200&executeByHand=true");
        assertTrue(l.shown().contains("task: done data={\"steps\":[\"延续分录:1:生成延续分录完成。\"]}"), l.shown().toString());
        // Six entries are expected in year 3003, period 4013. Among them are P5R-001 and its -L
        // and -L2 copies.
        assertEquals("[P5M-001-1, P5M-002-1, P5R-001, P5R-001-L, P5R-001-L2, P5R-002]", numbers(3003L, 4013L).toString());
    }
}
