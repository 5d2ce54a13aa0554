/*
 * Checks three rules: operators are registered by dispatch type, a year and period are derived
 * from an offset, and operators with missing settings return failure with a message.
 */
package kd.fi.bcm.task.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.ScenarioMemberEnum;
import kd.fi.bcm.common.util.PeriodUtils;
import kd.fi.bcm.task.mergeflow.MergeFlowNewOperator;
import kd.fi.bcm.task.periodmanage.PeriodOperator;

class ScheduleOperatorRulesTest {

    @Test
    void operatorsAreRegisteredPerDispatchType() {
        assertTrue(IntelligentScheduleConfigHelper.getStrategyNew("9") instanceof PeriodOperator);
        // getStrategyNew builds a new operator on each call and returns null for an unknown type.
        // An unknown type also yields an empty form id and operator name. Type 13 is registered
        // but has no config form.
        assertTrue(IntelligentScheduleConfigHelper.getStrategyNew("1") != IntelligentScheduleConfigHelper.getStrategyNew("1"));
        assertNull(IntelligentScheduleConfigHelper.getStrategyNew("99"));
        assertEquals("", IntelligentScheduleConfigHelper.getConfigFormId("13"));
        assertEquals("bcm_dispatchperiod", IntelligentScheduleConfigHelper.getConfigFormId("9"));
        assertEquals("", IntelligentScheduleConfigHelper.getOperatorName("99"));
    }

    @Test
    void yearAndPeriodAreDerivedByOffset() {
        StandInDatabase.start();
        // An offset of -1 from period 4011 in year 3003 gives period 4022 in year 3002, so
        // stepping back from 4011 crosses into the previous year.
        Tuple<Long, Long> prev = PeriodUtils.getPeriodByOffset(1L, ScenarioMemberEnum.MRPT, 3003L, 4011L, 0, -1);
        assertEquals(3002L, (long) prev.item1);
        assertEquals(4022L, (long) prev.item2);
        PlanParam param = new PlanParam();
        param.setModelId(1L);
        param.setScenarioId(5002L);
        param.setScenarioMemberEnum(ScenarioMemberEnum.MRPT);
        param.setPeriodOffset(1);
        // With offset 1, year 3002 and period 4011 give period 4011 back.
        Pair<Long, Long> fixed = OperatorHelper.calYearAndPeriod(param, "MRpt", 3002L, 4011L);
        assertEquals(4011L, (long) fixed.p2);
        param.setPeriodOffset(12);
        // With offset 12, year 3003 and period id 0, calYearAndPeriod is expected to throw
        // KDBizException.
        assertThrows(KDBizException.class, () -> OperatorHelper.calYearAndPeriod(param, "MRpt", 3003L, 0L));
    }

    @Test
    void badSettingsFailWithAMessage() {
        // An empty PlanParam has no settings, so the merge flow operator returns false with a
        // single configuration error message. A setting holding only an empty optype also makes
        // the period operator return false.
        Pair<Boolean, java.util.Set<String>> result = new MergeFlowNewOperator().doOperation(new PlanParam());
        assertFalse(result.p1);
        assertEquals("合并流程执行参数配置有误，请检查配置。", result.p2.iterator().next());
        PlanParam noEntity = new PlanParam();
        noEntity.setParamSetting("{\"optype\":\"\"}");
        assertFalse(new PeriodOperator().doOperation(noEntity).p1);
    }
}
