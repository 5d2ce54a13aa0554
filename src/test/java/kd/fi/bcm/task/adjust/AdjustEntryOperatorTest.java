package kd.fi.bcm.task.adjust;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 调度方案的分录步骤：591100 生成 G01 FY2025 M_M01 的自动分录(底稿 P7EINV2-G01)，591200 把 G01 的延续分录延续到 FY2026 M_M03
 */
class AdjustEntryOperatorTest {

    @AfterEach
    void resetData() {
        StandInDatabase.reset();
    }

    private static List<String> numbers(long yearId, long periodId) {
        return QueryServiceHelper.query("bcm_rptadjust", "number", new QFilter[]{new QFilter("entity", "=", 1002L),
                new QFilter("year", "=", yearId), new QFilter("period", "=", periodId)}, "number").stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void autoEntryStepGeneratesThePapersEntries() {
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591100&executeByHand=true");
        assertTrue(l.shown().contains("task: done data={\"steps\":[\"自动调整分录:1:生成自动分录完成。\"]}"), l.shown().toString());
        assertEquals("[P7EE01-G01]", numbers(3002L, 4011L).toString());
    }

    @Test
    void continueStepCarriesTheContinuedEntries() {
        Launcher l = Launcher.tasks().play("task:kd.fi.bcm.task.IntelligentSchedulePlanTask?planId=long:591200&executeByHand=true");
        assertTrue(l.shown().contains("task: done data={\"steps\":[\"延续分录:1:生成延续分录完成。\"]}"), l.shown().toString());
        assertEquals("[P5M-001-1, P5M-002-1, P5R-001, P5R-001-L, P5R-001-L2, P5R-002]", numbers(3003L, 4013L).toString());
    }
}
